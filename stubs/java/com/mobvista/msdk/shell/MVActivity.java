package com.mobvista.msdk.shell;

import android.app.Activity;

/**
 * Stand-in for the Mobvista SDK (com.mobvista.msdk.shell.MVActivity), the activity its ads show
 * in. The project only tells it apart from its own activities.
 */
public class MVActivity extends Activity {
}
