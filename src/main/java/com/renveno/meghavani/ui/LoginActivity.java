/*
 * Signs the user in by email and password, by a two-step emailed code, or by a Google ID token,
 * and all three routes end in the same session callback. That callback saves the returned token
 * and user fields into Session and opens MainActivity on a fresh task; on error it re-enables the
 * buttons and shows the message. A user who is already logged in skips the screen entirely. Links
 * lead to password reset, registration and the terms page.
 */
package com.renveno.meghavani.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.renveno.meghavani.Config;
import com.renveno.meghavani.R;
import com.renveno.meghavani.net.ApiClient;
import com.renveno.meghavani.net.Session;
import com.renveno.meghavani.update.UpdateChecker;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private ApiClient api;
    private GoogleSignInClient googleClient;
    private EditText otpCode;
    private Button loginBtn, otpBtn;
    /**
     * False until the code request succeeds. It decides whether the OTP button sends a code or
     * verifies one, and it is never reset.
     */
    private boolean otpSent = false;

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started. getResult throws ApiException on a failed or cancelled sign-in, and its
     * status code is shown. An account without an ID token is reported instead of being sent to
     * the server.
     */
    private final ActivityResultLauncher<Intent> googleLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                try {
                    GoogleSignInAccount acct = GoogleSignIn.getSignedInAccountFromIntent(result.getData())
                            .getResult(ApiException.class);
                    String idToken = acct.getIdToken();
                    if (idToken == null) {
                        toast(getString(R.string.google_no_token));
                        return;
                    }
                    api.googleLogin(idToken, sessionCb());
                } catch (ApiException e) {
                    toast(getString(R.string.google_signin_failed, e.getStatusCode()));
                }
            });

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Checked before setContentView, so a saved session goes straight to MainActivity without
        // inflating this layout or creating the API client.
        if (Session.isLoggedIn(this)) { goMain(); return; }
        setContentView(R.layout.activity_login);

        api = new ApiClient(this);
        UpdateChecker.checkDaily(this);

        EditText email = findViewById(R.id.email);
        EditText password = findViewById(R.id.password);
        loginBtn = findViewById(R.id.login_btn);
        otpBtn = findViewById(R.id.otp_btn);
        otpCode = findViewById(R.id.otp_code);
        Button googleBtn = findViewById(R.id.google_btn);

        loginBtn.setOnClickListener(v -> {
            // The email is trimmed but the password is taken as typed, so any spaces in it count.
            String em = email.getText().toString().trim(), pw = password.getText().toString();
            if (em.isEmpty() || pw.isEmpty()) { toast(getString(R.string.enter_email_password)); return; }
            // Stays disabled until sessionCb re-enables it on error; on success the activity
            // finishes instead.
            loginBtn.setEnabled(false);
            api.login(em, pw, sessionCb());
        });

        // Two-step OTP login: first tap sends the code, second verifies it.
        otpBtn.setOnClickListener(v -> {
            String em = email.getText().toString().trim();
            if (em.isEmpty()) { toast(getString(R.string.otp_enter_email)); return; }
            if (!otpSent) {
                otpBtn.setEnabled(false);
                otpBtn.setText(R.string.otp_sending);
                api.requestOtp(em, new ApiClient.Cb<JSONObject>() {
                    @Override public void ok(JSONObject json) {
                        otpSent = true;
                        otpBtn.setEnabled(true);
                        otpBtn.setText(R.string.otp_verify);
                        otpCode.setVisibility(View.VISIBLE);
                        otpCode.requestFocus();
                        toast(getString(R.string.otp_sent));
                    }
                    // On failure the button goes back to its first label, and the dialog's retry
                    // simply clicks it again. Because otpSent is still false, that click resends
                    // the code.
                    @Override public void err(String m) {
                        otpBtn.setEnabled(true);
                        otpBtn.setText(R.string.otp_login);
                        OtpErrorDialog.show(LoginActivity.this, m,
                                () -> otpBtn.performClick());
                    }
                });
            } else {
                String code = otpCode.getText().toString().trim();
                // The code must be exactly six characters after trimming, for example 123456.
                // Anything else is rejected before any request is made.
                if (code.length() != 6) { toast(getString(R.string.otp_enter_code)); return; }
                otpBtn.setEnabled(false);
                api.verifyOtp(em, code, sessionCb());
            }
        });

        // Pre-fills the reset screen with whatever email is typed, which may be empty.
        findViewById(R.id.forgot_link).setOnClickListener(v ->
                startActivity(new Intent(this, ResetPasswordActivity.class)
                        .putExtra("email", email.getText().toString().trim())));
        findViewById(R.id.register_link).setOnClickListener(v ->
                startActivity(new Intent(this, RegisterActivity.class)));
        findViewById(R.id.legal_link).setOnClickListener(v -> {
            // Starting the view intent throws when no app can open the link, and that case is
            // reported as a missing browser.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        Config.TERMS_URL)));
            } catch (Exception e) { toast(getString(R.string.no_browser)); }
        });

        // With no web client ID configured, Google sign-in is hidden, since no ID token could be
        // requested.
        if (Config.GOOGLE_WEB_CLIENT_ID.isEmpty()) {
            googleBtn.setVisibility(View.GONE);
        } else {
            googleClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(
                    GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(Config.GOOGLE_WEB_CLIENT_ID)
                    .requestEmail().build());
            googleBtn.setOnClickListener(v -> googleLauncher.launch(googleClient.getSignInIntent()));
        }
    }

    private ApiClient.Cb<JSONObject> sessionCb() {
        return new ApiClient.Cb<JSONObject>() {
            @Override public void ok(JSONObject json) {
                // Expects a token and a user object whose id, username, name and email are stored.
                // optString yields an empty string for any missing field.
                JSONObject u = json.optJSONObject("user");
                Session.save(LoginActivity.this, json.optString("token"), u.optString("id"),
                        u.optString("username"), u.optString("name"), u.optString("email"));
                goMain();
            }
            @Override public void err(String message) {
                // Both buttons are re-enabled because the password, OTP and Google routes all end
                // in this callback.
                if (loginBtn != null) loginBtn.setEnabled(true);
                if (otpBtn != null) otpBtn.setEnabled(true);
                toast(message);
            }
        };
    }

    private void goMain() {
        Intent i = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK removes this screen and anything beneath it, so Back from the
        // main screen does not return to login.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_LONG).show(); }
}
