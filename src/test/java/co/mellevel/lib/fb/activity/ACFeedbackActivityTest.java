/*
 * Tests ACFeedbackActivity's send button in three cases. A filled form leaves as an ACTION_SENDTO
 * mailto Intent whose text is the message, a dashed separator and a device footer holding the
 * user_id extra, and the page finishes. An empty form sets an error on the field, sends nothing
 * and stays open. When no Activity can take the mail, a toast shows and the form stays open.
 */
package co.mellevel.lib.fb.activity;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import free.vpn.unblock.proxy.vpnmonster.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ACFeedbackActivityTest {

    @Test
    public void theMessageLeavesByMailWithTheDeviceFooter() {
        // The extras the billing code passes when a paid user did not become VIP.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ACFeedbackActivity.class)
                .putExtra("user_id", 42).putExtra("token", "t").putExtra("default_expand_item", "Can't become VIP after payment.")
                .putExtra("fb_source", 9);
        // The default_expand_item extra prefills the message field.
        ACFeedbackActivity activity = Robolectric.buildActivity(ACFeedbackActivity.class, start).setup().get();
        EditText edit = activity.findViewById(R.id.et_feedback);
        assertEquals("Can't become VIP after payment.", edit.getText().toString());
        // The appended words must appear in the mail, so the message is read when send is pressed.
        edit.append(" Order 7.");

        activity.findViewById(R.id.tv_feedback_send).performClick();

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + activity.getString(R.string.feedback_email), mail.getDataString());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The text starts with the message, a blank line and the separator; the footer then lists
        // the user_id 42 given at start.
        assertTrue(text, text.startsWith("Can't become VIP after payment. Order 7.\n\n--------------------------\n"));
        assertTrue(text, text.contains("user_id: 42\n"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyMessageIsNotSent() {
        // Started with no extras, so the message field is empty.
        ACFeedbackActivity activity = Robolectric.setupActivity(ACFeedbackActivity.class);

        activity.findViewById(R.id.tv_feedback_send).performClick();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(((EditText) activity.findViewById(R.id.et_feedback)).getError());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutAMailAppTheFormStays() {
        // With checkActivities on, startActivity throws for an Intent that no installed Activity
        // resolves, and nothing here resolves the SENDTO mail Intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ACFeedbackActivity activity = Robolectric.setupActivity(ACFeedbackActivity.class);
        ((EditText) activity.findViewById(R.id.et_feedback)).setText("Slow servers");

        activity.findViewById(R.id.tv_feedback_send).performClick();

        assertFalse(activity.isFinishing());
        // The toast is the only sign of the failure; the page stays open for another try.
        assertEquals(activity.getString(R.string.feedback_no_mail_app), ShadowToast.getTextOfLatestToast());
    }
}
