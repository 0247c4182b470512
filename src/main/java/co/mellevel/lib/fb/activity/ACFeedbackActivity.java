/*
 * Collects the user's feedback text and passes it to a mail app as a mailto intent. send checks
 * that the text is not blank, builds the message, and closes the form only once an app has
 * accepted it.
 */
package co.mellevel.lib.fb.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import co.mellevel.lib.fb.util.Util;

import free.vpn.unblock.proxy.vpnmonster.R;

/**
 * Feedback form. The user's text leaves by e-mail, followed by the device footer of
 * Util.getMailSuffix. Extras: user_id (int) goes into the footer, default_expand_item (String)
 * is the topic the form opens with.
 */
public class ACFeedbackActivity extends Activity {
    private EditText feedbackEdit;
    private int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ac_feedback);
        feedbackEdit = findViewById(R.id.et_feedback);
        // Defaults to 0 when the extra is absent, and the 0 is still passed into the footer.
        userId = getIntent().getIntExtra("user_id", 0);
        String defaultItem = getIntent().getStringExtra("default_expand_item");
        // The topic becomes the starting text of the box, so it is sent unless the user edits it
        // out.
        if (!TextUtils.isEmpty(defaultItem)) {
            feedbackEdit.setText(defaultItem);
        }
        findViewById(R.id.tv_feedback_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        String text = feedbackEdit.getText().toString().trim();
        // Text made only of whitespace is empty after trim. It shows an error on the field and
        // sends nothing.
        if (text.isEmpty()) {
            feedbackEdit.setError(getString(R.string.feedback_empty));
            return;
        }
        Util.hideKeyboard(this);
        String address = getString(R.string.feedback_email);
        // ACTION_SENDTO with a mailto URI resolves only to apps that handle mailto links.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject, getString(R.string.app_name)));
        intent.putExtra(Intent.EXTRA_TEXT, text + "\n\n" + Util.getMailSuffix(this, userId));
        try {
            startActivity(intent);
            finish();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.feedback_no_mail_app, Toast.LENGTH_SHORT).show();
        }
    }
}
