/*
 * Full-screen activity showing a loaded HomeFullAd from the placement named in the "ad_placement"
 * extra. onCreate picks a layout from the ad's layout type, fills it with setAdViews() or
 * setInterstitialAd(), then tells the ad's listener and marks the ad displaying. Any failed check
 * or exception finishes the activity instead. Closing by the close button or back unregisters the
 * view, calls onClose, clears the displaying flag and reloads the ad.
 */
package co.mellevel.lib.ad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.interstitial.HomeFullAd;

public class HomeAdActivity extends Activity implements View.OnClickListener {

    /**
     * STORE and the three animation types are not rendered here; an ad of any of them closes the
     * activity at once.
     */
    private static final int LAYOUT_TYPE_STORE = 2;
    private static final int LAYOUT_TYPE_INTERSTITIAL = 3;
    private static final int LAYOUT_TYPE_ANIMATION = 4;
    private static final int LAYOUT_TYPE_ANIMATE_BTN = 5;
    private static final int LAYOUT_TYPE_ANIMATE_ROBOT = 6;
    private HomeFullAd homeFullAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String adPlacement = intent.getStringExtra("ad_placement");
        boolean necessaryConditionsMet = false;

        try {
            // do-while(false) is a breakable block: each failed check breaks out with
            // necessaryConditionsMet false, so the activity finishes.
            do {
                if (TextUtils.isEmpty(adPlacement)) {
                    break;
                }

                // Only a loaded ad of platform full_home in that placement qualifies.
                BaseAd ad = AdLoader.getPlatformAd(adPlacement, "full_home");
                if (null == ad || !(ad instanceof HomeFullAd)) {
                    break;
                }
                homeFullAd = (HomeFullAd) ad;

                if (homeFullAd.layoutType == LAYOUT_TYPE_ANIMATION || homeFullAd.layoutType == LAYOUT_TYPE_ANIMATE_BTN
                        || homeFullAd.layoutType == LAYOUT_TYPE_ANIMATE_ROBOT || homeFullAd.layoutType == LAYOUT_TYPE_STORE) {
                    break;
                }

                // This layout shows only the image, so it skips the bitmap check below.
                if (homeFullAd.layoutType == LAYOUT_TYPE_INTERSTITIAL) {//第三种类型的排版布局
                    setContentView(R.layout.activity_home_ad3);
                    setInterstitialAd();
                    necessaryConditionsMet = true;
                    break;
                }

                // Every remaining type uses the first layout and needs both the icon and image
                // bitmaps.
                if (homeFullAd.iconBitmap == null || homeFullAd.imageBitmap == null) {
                    break;
                }

                setContentView(R.layout.activity_home_ad1);
                // Looked up by name, so an app defining native_ad_page_bg1 supplies the
                // background; otherwise the layout default stays.
                int drawableId = getResources().getIdentifier("native_ad_page_bg1", "drawable", getPackageName());
                if (0 != drawableId) {
                    findViewById(R.id.homeAdContainer).setBackgroundResource(drawableId);
                }
                setAdViews();
                necessaryConditionsMet = true;
            } while (false);

            if (necessaryConditionsMet) {
                if (null != homeFullAd.adListener) {
                    homeFullAd.adListener.onAdDisplayed();
                }
                homeFullAd.setDisplayingAd(true);
                return;
            }
        } catch (Exception exception) {

        }

        // Reached on any failed check or exception, so nothing is shown.
        finish();
    }


    private void setAdViews() {
        ImageView adIconImageView = findViewById(R.id.imageViewAdIcon);
        TextView titleAdTextView = findViewById(R.id.textViewAppName);
        TextView descriptionAdTextView = findViewById(R.id.textViewAppDesc);
        TextView actionAdTextView = findViewById(R.id.textViewAction);
        View closeButton = findViewById(R.id.closeAdImageView);

        closeButton.setOnClickListener(this);

        titleAdTextView.setText(homeFullAd.adTitle);
        descriptionAdTextView.setText(homeFullAd.adDescription);
        actionAdTextView.setText(homeFullAd.callAction);
        adIconImageView.setImageBitmap(homeFullAd.iconBitmap);
        // Only the action text is registered for ad clicks; the image views are not.
        homeFullAd.registerViewForInteraction(actionAdTextView);

        int actionBtnBgResId = getResources().getIdentifier("native_ad_btn",
                "drawable",
                getPackageName());
        if (0 != actionBtnBgResId) {
            actionAdTextView.setBackgroundResource(actionBtnBgResId);
        }

        ImageView adImageShadowImageView = findViewById(R.id.imageViewAdPicShadow);
        adImageShadowImageView.setImageBitmap(homeFullAd.imageBitmap);

        ImageView adImageImageView = findViewById(R.id.imageViewAdPic);
        adImageImageView.setImageBitmap(homeFullAd.imageBitmap);
    }


    private void setInterstitialAd() {
        findViewById(R.id.closeAdImageView).setOnClickListener(this);
        ImageView adImageView = findViewById(R.id.adImageView);
        adImageView.setImageBitmap(homeFullAd.imageBitmap);
        homeFullAd.registerViewForInteraction(adImageView);
    }

    @Override
    public void onClick(View view) {
        // Routed through onBackPressed so both exits share one cleanup.
        if (view.getId() == R.id.closeAdImageView) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Nulling the field afterwards runs cleanup once; a second back press only reaches super.
        // The reload prepares a fresh ad for the next display.
        if (null != homeFullAd) {
            homeFullAd.unregisterView();
            if (homeFullAd.adListener != null) {
                homeFullAd.adListener.onClose();
            }
            homeFullAd.setDisplayingAd(false);
            homeFullAd.reload();
            homeFullAd = null;
        }

        // Exceptions from the framework's back handling are swallowed.
        try {
            super.onBackPressed();
        } catch (Exception e) {
        }
    }
}
