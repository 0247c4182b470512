/*
 * Base screen that sets a subclass's layout and toolbar in a fixed order and reports each resume
 * and pause to the stats agent.
 */
package free.vpn.unblock.proxy.vpnmonster.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;

import co.mellevel.lib.stat.StatAgent;

import free.vpn.unblock.proxy.vpnmonster.R;

public abstract class BaseActivity extends AppCompatActivity {

    Toolbar toolbar;
    boolean showBackButton = true;
    Context activityContext;


    public abstract int getLayoutResId();

    public abstract void initViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first so a subclass can use activityContext inside initViews, which runs before this
        // method finishes.
        activityContext = this;
        // Window features have to be requested before the content view is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(getLayoutResId());
        getWindow().setBackgroundDrawable(null);
        // initViews runs before the toolbar is bound, so a subclass can clear showBackButton there
        // and the up arrow stays hidden.
        initViews();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null && showBackButton) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatAgent.onResume(activityContext);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatAgent.onPause(activityContext);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow acts exactly like the back key, so any subclass onBackPressed
            // override runs as well.
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
