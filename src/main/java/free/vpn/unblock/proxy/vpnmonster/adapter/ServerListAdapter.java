/*
 * List adapter for the server picker. Rows come from VpnAgent's grouped recommended nodes: VIP
 * nodes with Netflix nodes moved to the front, or free nodes. A synthetic fastest-server node of
 * type 2 is prepended when any nodes exist. getView draws type 2 as the auto row and other nodes
 * with flag, country, area and a signal icon. Non-VIP users see a VIP label on VIP nodes instead.
 * Flags and currentNode decide which rows get the gray highlight.
 */
package free.vpn.unblock.proxy.vpnmonster.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.utils.VpnData;

import free.vpn.unblock.proxy.vpnmonster.R;
import free.vpn.unblock.proxy.vpnmonster.config.Flags;
import free.vpn.unblock.proxy.vpnmonster.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ServerListAdapter extends BaseAdapter {

    private Context context;
    private List<VpnNode> nodes = new ArrayList<>();
    /**
     * Indexed by signal value: 0 full, 1 bad, 2 normal, 3 good, 4 best. getView reads
     * signalIcons.get(node.getSignal()), so a real node's signal must fall in 0 to 4.
     */
    private List<Drawable> signalIcons;
    /**
     * Read once in loadData; refresh rebuilds the node list but does not read it again.
     */
    private VpnNode currentNode;
    private boolean vip;

    @Override
    public Object getItem(int position) {
        return getNode(position);
    }

    private static class ViewHolder {
        private ImageView flagImage;
        private TextView countryText;
        private TextView areaText;
        private TextView signalText;

    }

    /**
     * The vip flag fixes which node group this adapter lists and the vip value given to its auto
     * row.
     */
    public ServerListAdapter(Context context, boolean vip) {
        this.context = context;
        this.vip = vip;
        loadData();
    }

    private void loadData() {
        signalIcons = new ArrayList<>();
        signalIcons.add(ContextCompat.getDrawable(context, R.drawable.ic_server_signal_full));
        signalIcons.add(ContextCompat.getDrawable(context, R.drawable.ic_server_signal_bad));
        signalIcons.add(ContextCompat.getDrawable(context, R.drawable.ic_server_signal_normal));
        signalIcons.add(ContextCompat.getDrawable(context, R.drawable.ic_server_signal_good));
        signalIcons.add(ContextCompat.getDrawable(context, R.drawable.ic_server_signal_best));
        nodes = buildNodeList();
        currentNode = VpnAgent.getInstance().getCurrentNode();
    }

    private List<VpnNode> buildNodeList() {
        List<VpnNode> data = new ArrayList<>();
        if (vip) {
            List<VpnNode> netflixNodeList = new ArrayList<>();
            // Netflix nodes are collected, removed, then reinserted at index 0 in their original
            // order. For example, [A, N1, B, N2] becomes [N1, N2, A, B].
            List<VpnNode> recommendedVipNodes = VpnAgent.getInstance().getGroupedRecommendedVipNodes(true);
            for (VpnNode node : recommendedVipNodes) {
                if (AppUtils.isNetflixNode(node)) {
                    netflixNodeList.add(node);
                }
            }
            recommendedVipNodes.removeAll(netflixNodeList);
            recommendedVipNodes.addAll(0, netflixNodeList);
            data.addAll(recommendedVipNodes);
        } else {
            List<VpnNode> recommendedFreeNodes = VpnAgent.getInstance().getGroupedRecommendedFreeNodes(true);
            data.addAll(recommendedFreeNodes);
        }

        // An empty list stays empty, so the auto row appears only when real servers exist. The
        // auto node gets signal 4, score 3001, type 2 and this adapter's vip flag.
        if (data.size() != 0) {
            VpnNode autoNode = new VpnNode();
            autoNode.setSignal(4);
            autoNode.setScore(3001);
            autoNode.setType(2);
            autoNode.setVip(vip);
            data.add(0, autoNode);
        }

        return data;
    }

    /**
     * Rebuilds the rows from VpnAgent's current data and tells the list view to redraw.
     */
    public void refresh() {
        nodes = buildNodeList();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return nodes.size();
    }

    public VpnNode getNode(int position) {
        return nodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VpnNode node = nodes.get(position);
        if (node == null) return null;

        ViewHolder viewHolder;
        // Recycled rows reuse the ViewHolder stored in their tag, which avoids repeating
        // findViewById on each bind.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflating with a null parent leaves the XML root's layout params unapplied; the
            // SuppressLint annotation covers this.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_server_list, null);
            viewHolder.flagImage = convertView.findViewById(R.id.iv_flag);
            viewHolder.countryText = convertView.findViewById(R.id.tv_country);
            viewHolder.areaText = convertView.findViewById(R.id.tv_area);
            viewHolder.signalText = convertView.findViewById(R.id.tv_signal);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (TextUtils.isEmpty(node.getArea())) {
            viewHolder.areaText.setVisibility(View.GONE);
        } else {
            viewHolder.areaText.setVisibility(View.VISIBLE);
            viewHolder.areaText.setText(node.getArea());
        }


        // Type 2 marks the synthetic fastest-server row built in buildNodeList.
        if (node.type == 2) {
            viewHolder.flagImage.setImageResource(R.drawable.flag_auto);
            viewHolder.countryText.setText(context.getString(R.string.select_fastest_server));
            // A non-VIP user on a VIP auto row sees the VIP text with the icons cleared. Otherwise
            // the text is cleared and the best-signal icon is shown.
            if (!VpnData.isVipUser() && node.isVip()) {
                viewHolder.signalText.setCompoundDrawables(null, null, null, null);
                viewHolder.signalText.setText(context.getString(R.string.text_vip));
            } else {
                viewHolder.signalText.setText("");
                viewHolder.signalText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_server_signal_best, 0);
            }

            // The auto row is grayed when Flags.enabled is set and Flags.disconnectShown differs
            // from this adapter's vip mode. For example, enabled with disconnectShown false grays
            // it in the VIP list only.
            if (Flags.enabled && Flags.disconnectShown != vip) {
                convertView.setBackgroundResource(R.color.colorGrayLight);
            } else {
                convertView.setBackgroundResource(R.drawable.seletor_server);
            }

        } else {
            viewHolder.flagImage.setImageDrawable(AppUtils.getFlagDrawable(context, node.getFlag()));
            viewHolder.countryText.setText(node.getCountry());
            if (!VpnData.isVipUser() && node.isVip()) {
                viewHolder.signalText.setText(context.getString(R.string.text_vip));
                viewHolder.signalText.setCompoundDrawables(null, null, null, null);
            } else {
                viewHolder.signalText.setText("");
                // setCompoundDrawables needs drawables that already have bounds. The
                // intrinsic-bounds variant sizes the icon from the drawable itself, so it
                // displays; passing nulls to either clears the icons.
                viewHolder.signalText.setCompoundDrawablesWithIntrinsicBounds(null, null, signalIcons.get(node.getSignal()), null);
            }

            // Real rows are highlighted for the current node's area only when Flags.enabled is
            // false. The auto-row highlight needs it true, so at most one kind of highlight
            // applies at a time.
            if (!Flags.enabled && currentNode != null && currentNode.isSameArea(node)) {
                convertView.setBackgroundResource(R.color.colorGrayLight);
            } else {
                convertView.setBackgroundResource(R.drawable.seletor_server);
            }
        }

        return convertView;
    }
}
