package standin.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Part of the ad SDK stand-ins: the page their placeholder interstitials show on
 * (com.facebook.ads.AudienceNetworkActivity, com.google.android.gms.ads.AdActivity). A tap on the
 * ad is a click; Close or Back closes it.
 */
public abstract class PlaceholderInterstitialActivity extends Activity {
    private boolean shown;

    public static void start(Context context, Class<? extends PlaceholderInterstitialActivity> activity) {
        Intent intent = new Intent(context, activity);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Takes the ad to show, false when there is none.
     */
    protected abstract boolean takeAd();

    protected abstract String adText();

    protected abstract void onAdShown();

    protected abstract void onAdClicked();

    protected abstract void onAdClosed();

    /**
     * The page shows only the ad text and a Close button, where the SDK activities render the
     * served ad.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!takeAd()) {
            finish();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(adText());
        text.setTextSize(24);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdClicked();
            }
        });
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(text);
        layout.addView(close);
        setContentView(layout);
        shown = true;
        onAdShown();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (shown) {
            onAdClosed();
        }
    }
}
