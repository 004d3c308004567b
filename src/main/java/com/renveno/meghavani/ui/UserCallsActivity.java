package com.renveno.meghavani.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.renveno.meghavani.R;

/** One user's broadcast calls: a CallLogFragment for that user, titled with the user's name. */
public class UserCallsActivity extends AppCompatActivity {

    private static final String EXTRA_UID = "uid";
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_USERNAME = "username";

    public static Intent intent(Context ctx, String uid, String name, String username) {
        return new Intent(ctx, UserCallsActivity.class)
                .putExtra(EXTRA_UID, uid)
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_USERNAME, username);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_calls);
        String name = getIntent().getStringExtra(EXTRA_NAME);
        // Like ChatActivity, an empty name falls back to the handle.
        setTitle(name != null && !name.isEmpty() ? name
                : "@" + getIntent().getStringExtra(EXTRA_USERNAME));
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container,
                            CallLogFragment.newInstance(getIntent().getStringExtra(EXTRA_UID)))
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
