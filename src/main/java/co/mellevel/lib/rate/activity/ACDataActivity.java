package co.mellevel.lib.rate.activity;

import android.app.Activity;

/**
 * Activity of the rate library. The app's return-ad callbacks skip it by type: resuming it shows
 * no return ad, and pausing it does not restart the background timer.
 */
public class ACDataActivity extends Activity {
}
