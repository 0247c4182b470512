package free.vpn.unblock.proxy.vpnmonster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

/**
 * Shows a country flag in place of the text it spans, as high as the text and centred on its line.
 * A null flag takes no room and draws nothing.
 */
public class FlagImageSpan extends ReplacementSpan {
    private final Drawable flag;
    private final int gap;

    public FlagImageSpan(Context context, Drawable flag) {
        this.flag = flag;
        this.gap = (int) (context.getResources().getDisplayMetrics().density * 2);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (flag == null) {
            return 0;
        }
        return flagWidth(paint) + 2 * gap;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        if (flag == null) {
            return;
        }
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        int height = fm.descent - fm.ascent;
        // The flag covers the text's own height, centred between the line's top and bottom.
        int flagTop = top + (bottom - top - height) / 2;
        int left = (int) x + gap;
        flag.setBounds(left, flagTop, left + flagWidth(paint), flagTop + height);
        flag.draw(canvas);
    }

    private int flagWidth(Paint paint) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        int height = fm.descent - fm.ascent;
        int w = flag.getIntrinsicWidth();
        int h = flag.getIntrinsicHeight();
        // A drawable without an intrinsic size (a plain colour) gets a 3:2 box.
        if (w <= 0 || h <= 0) {
            return height * 3 / 2;
        }
        return height * w / h;
    }
}
