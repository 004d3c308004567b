/*
 * Password reset with one button, whose action depends on otpSent. The first step requests a code
 * for the entered email and reveals the code and new-password fields. The second step sends email,
 * code and new password to resetPassword, stores the returned token and user in Session and opens
 * MainActivity as a fresh task. The email field is prefilled from the "email" extra and stays
 * editable, and its current trimmed value is used in both steps.
 */
package com.renveno.meghavani.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.renveno.meghavani.R;
import com.renveno.meghavani.net.ApiClient;
import com.renveno.meghavani.net.Session;

import org.json.JSONObject;

/** Two-step reset (email code → new password), then signed in. */
public class ResetPasswordActivity extends AppCompatActivity {

    /**
     * Set after the first successful code request and never reset, so later taps always attempt
     * the reset.
     */
    private boolean otpSent = false;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_reset_password);
        EditText email = findViewById(R.id.email);
        EditText otp = findViewById(R.id.otp_code);
        EditText pass = findViewById(R.id.new_password);
        Button action = findViewById(R.id.action_btn);
        ApiClient api = new ApiClient(this);

        // Without the extra, the field starts empty.
        email.setText(getIntent().getStringExtra("email"));

        action.setOnClickListener(v -> {
            String addr = email.getText().toString().trim();
            // An empty email stops either step before any request is made.
            if (addr.isEmpty()) { toast(getString(R.string.otp_enter_email)); return; }
            if (!otpSent) {
                action.setEnabled(false);
                action.setText(R.string.otp_sending);
                api.requestOtp(addr, new ApiClient.Cb<JSONObject>() {
                    public void ok(JSONObject r) {
                        otpSent = true;
                        action.setEnabled(true);
                        action.setText(R.string.reset_password);
                        otp.setVisibility(View.VISIBLE);
                        pass.setVisibility(View.VISIBLE);
                        otp.requestFocus();
                        toast(getString(R.string.otp_sent));
                    }
                    public void err(String m) {
                        action.setEnabled(true);
                        action.setText(R.string.otp_send_code);
                        // Retry simulates a tap. Since otpSent is still false, this requests a
                        // code again.
                        OtpErrorDialog.show(ResetPasswordActivity.this, m,
                                () -> action.performClick());
                    }
                });
            } else {
                String code = otp.getText().toString().trim();
                String newPassword = pass.getText().toString();
                // The code must be exactly 6 characters and the new password at least 6, the same
                // password minimum as signup.
                if (code.length() != 6 || newPassword.length() < 6) {
                    toast(getString(R.string.reset_validation));
                    return;
                }
                action.setEnabled(false);
                api.resetPassword(addr, code, newPassword, new ApiClient.Cb<JSONObject>() {
                    public void ok(JSONObject r) {
                        // The session is saved from the response before the task is cleared and
                        // MainActivity starts.
                        JSONObject u = r.optJSONObject("user");
                        Session.save(ResetPasswordActivity.this, r.optString("token"),
                                u.optString("id"), u.optString("username"),
                                u.optString("name"), u.optString("email"));
                        startActivity(new Intent(ResetPasswordActivity.this, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        finish();
                    }
                    // The button is enabled again so the user can correct the input. otpSent stays
                    // true, so the next tap retries the reset without asking for a new code.
                    public void err(String m) { action.setEnabled(true); toast(m); }
                });
            }
        });
    }

    /**
     * Every message on this screen uses the long toast duration.
     */
    private void toast(String m) {
        Toast.makeText(this, m, Toast.LENGTH_LONG).show();
    }
}
