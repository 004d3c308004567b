/*
 * Signup in two phases, switched by codeSent. The first tap of the main button validates the form
 * and requests a "register" OTP for the email. On success it reveals the code field and resend
 * button, locks the email field and relabels the button. From then on the same button calls
 * register, which validates again, checks for a 6-character code and creates the account. It then
 * saves the returned token and user to Session and opens MainActivity as a fresh task. A failed
 * code request shows OtpErrorDialog, whose retry calls sendCode again.
 */
package com.renveno.meghavani.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.renveno.meghavani.Config;
import com.renveno.meghavani.R;
import com.renveno.meghavani.net.ApiClient;
import com.renveno.meghavani.net.Session;

import org.json.JSONObject;

/**
 * Public signup: account details + emailed OTP. The form is validated before any
 * request; the code is requested with "Send code", and creating the account uses
 * that code.
 */
public class RegisterActivity extends AppCompatActivity {

    private EditText name, username, email, password, otp;
    private TextView otpInfo;
    private Button registerBtn, resendBtn;
    private ApiClient api;
    /**
     * Becomes true after the first successful code request and is never reset, so every later
     * main-button tap goes to register.
     */
    private boolean codeSent = false;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_register);
        name = findViewById(R.id.name);
        username = findViewById(R.id.username);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        otp = findViewById(R.id.otp);
        otpInfo = findViewById(R.id.otp_info);
        registerBtn = findViewById(R.id.register_btn);
        resendBtn = findViewById(R.id.resend_btn);
        api = new ApiClient(this);

        registerBtn.setOnClickListener(v -> {
            // One button serves both phases, and codeSent picks which one runs.
            if (codeSent) register(); else sendCode();
        });
        resendBtn.setOnClickListener(v -> sendCode());
        // Opens the terms page in a browser. If no app can handle the intent, a toast is shown
        // instead.
        findViewById(R.id.legal_link).setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(Config.TERMS_URL)));
            } catch (Exception e) {
                Toast.makeText(this, R.string.no_browser, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Validate the form; toast and return false on the first problem. Touches no network. */
    private boolean validateForm() {
        // Name and email must be non-empty after trimming. The password must be at least 6
        // characters and is not trimmed.
        if (name.getText().toString().trim().isEmpty()
                || email.getText().toString().trim().isEmpty()
                || password.getText().toString().length() < 6) {
            Toast.makeText(this, R.string.register_validation, Toast.LENGTH_LONG).show();
            return false;
        }
        // The username is optional. When given, it is lowercased and must be 3 to 30 characters of
        // a-z, digits, dot or underscore. For example, "Ravi.K" becomes "ravi.k" and passes, while
        // "Jo" fails as too short.
        String uname = username.getText().toString().trim().toLowerCase();
        if (!uname.isEmpty() && !uname.matches("[a-z0-9._]{3,30}")) {
            Toast.makeText(this, R.string.username_invalid, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /** First tap (and Resend): validate, then request a registration code. */
    private void sendCode() {
        if (!validateForm()) return;
        String addr = email.getText().toString().trim();
        // Both buttons stay disabled while the request is in flight, so a repeat tap cannot send a
        // second request.
        registerBtn.setEnabled(false);
        resendBtn.setEnabled(false);
        (codeSent ? resendBtn : registerBtn).setText(R.string.otp_sending);

        api.requestOtp(addr, "register", new ApiClient.Cb<JSONObject>() {
            public void ok(JSONObject r) {
                codeSent = true;
                registerBtn.setEnabled(true);
                resendBtn.setEnabled(true);
                registerBtn.setText(R.string.register_verify_create);
                resendBtn.setText(R.string.resend_code);
                otp.setVisibility(View.VISIBLE);
                resendBtn.setVisibility(View.VISIBLE);
                otpInfo.setVisibility(View.VISIBLE);
                otpInfo.setText(getString(R.string.register_code_info, addr));
                email.setEnabled(false); // the code is bound to this address
                otp.requestFocus();
            }
            public void err(String m) {
                registerBtn.setEnabled(true);
                resendBtn.setEnabled(true);
                // The label goes back to the one that fits the phase: "verify and create" once any
                // code has been sent, plain "register" before that.
                registerBtn.setText(codeSent ? R.string.register_verify_create : R.string.register);
                resendBtn.setText(R.string.resend_code);
                // Retry runs sendCode again, so the form is validated again before the next
                // request.
                OtpErrorDialog.show(RegisterActivity.this, m, () -> sendCode());
            }
        });
    }

    /** Second tap: create the account with the code already in hand. */
    private void register() {
        if (!validateForm()) return;
        String code = otp.getText().toString().trim();
        // Only the length after trimming is checked, so exactly 6 characters of any kind pass.
        if (code.length() != 6) {
            Toast.makeText(this, R.string.otp_enter_code, Toast.LENGTH_LONG).show();
            return;
        }
        registerBtn.setEnabled(false);
        // The username is lowercased just as in validation. An empty username is sent as an empty
        // string.
        api.register(name.getText().toString().trim(),
                        username.getText().toString().trim().toLowerCase(),
                        email.getText().toString().trim(),
                        password.getText().toString(), code,
                new ApiClient.Cb<JSONObject>() {
            public void ok(JSONObject r) {
                JSONObject u = r.optJSONObject("user");
                // optString gives an empty string for any missing field. The token and user are
                // stored before MainActivity starts.
                Session.save(RegisterActivity.this, r.optString("token"),
                        u.optString("id"), u.optString("username"),
                        u.optString("name"), u.optString("email"));
                // NEW_TASK with CLEAR_TASK empties the back stack, so Back does not return to
                // signup.
                startActivity(new Intent(RegisterActivity.this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            }
            public void err(String m) {
                registerBtn.setEnabled(true);
                Toast.makeText(RegisterActivity.this, m, Toast.LENGTH_LONG).show();
            }
        });
    }
}
