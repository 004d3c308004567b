/*
 * Shows the signed-in user's name, handle and email from Session, then fetches the current profile
 * with api.me to fill in bio, phone, photo and follow counts. Saving text, uploading a photo and
 * removing the photo each call api.updateProfile with a different set of arguments: text fields
 * only, an encoded image only, or the remove flag set to true. A photo goes from the picker to
 * uploadPhoto, then to encodePhoto, which shrinks the image and base64-encodes it before it is
 * sent. After either photo change, AvatarLoader.evictAll runs before the view is refreshed.
 * applyUser and removePhoto keep hasPhoto and the remove button's visibility in step.
 */
package com.renveno.meghavani.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.renveno.meghavani.R;
import com.renveno.meghavani.model.User;
import com.renveno.meghavani.net.ApiClient;
import com.renveno.meghavani.net.AvatarLoader;
import com.renveno.meghavani.net.Session;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/** View/edit my own profile — bio, phone and profile photo. */
public class ProfileActivity extends AppCompatActivity {

    /**
     * Upper bound in pixels for the longer side of an uploaded photo. For example, a 2000×1000
     * image gives a ratio of 512/2000 = 0.256 and is sent as 512×256.
     */
    private static final int PHOTO_MAX_PX = 512;

    private ApiClient api;
    private ImageView photoView;
    private MaterialButton removeBtn;
    private EditText bioInput, phoneInput;
    private TextView countsView;
    /**
     * Written only by applyUser, from whether the server returned a photo url, and by removePhoto
     * after a successful removal.
     */
    private boolean hasPhoto = false;

    /** System content picker for images. */
    private final ActivityResultLauncher<String> pickPhoto =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                // GetContent hands back null when the picker is closed without a choice, and in
                // that case nothing is uploaded.
                if (uri != null) uploadPhoto(uri);
            });

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_profile);
        setTitle(R.string.my_profile);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        api = new ApiClient(this);

        photoView = findViewById(R.id.photo);
        removeBtn = findViewById(R.id.remove_photo_btn);
        bioInput = findViewById(R.id.bio_input);
        phoneInput = findViewById(R.id.phone_input);
        countsView = findViewById(R.id.counts);

        ((TextView) findViewById(R.id.profile_name)).setText(Session.name(this));
        ((TextView) findViewById(R.id.profile_handle))
                .setText(getString(R.string.at_username, Session.username(this)));
        ((TextView) findViewById(R.id.profile_email)).setText(Session.email(this));

        // The photo itself and the change button open the same picker, filtered to any image type.
        photoView.setOnClickListener(v -> pickPhoto.launch("image/*"));
        findViewById(R.id.change_photo_btn).setOnClickListener(v -> pickPhoto.launch("image/*"));
        removeBtn.setOnClickListener(v -> removePhoto());
        findViewById(R.id.save_bio_btn).setOnClickListener(v -> saveBio());

        // If the response has no "user" object, the screen keeps its placeholders and the counts
        // are left unset.
        api.me(new ApiClient.Cb<JSONObject>() {
            public void ok(JSONObject r) {
                JSONObject u = r.optJSONObject("user");
                if (u == null) return;
                applyUser(User.fromJson(u));
                // optInt yields 0 for a missing count, so an incomplete response shows zeros
                // instead of failing.
                countsView.setText(getString(R.string.follow_counts,
                        u.optInt("following_count"), u.optInt("followers_count")));
            }
            public void err(String m) { Toast.makeText(ProfileActivity.this, m, Toast.LENGTH_SHORT).show(); }
        });
    }

    private void applyUser(User u) {
        // Fields are filled only while empty, so text typed before this response arrives, or
        // before a photo upload refreshes the user, is not overwritten.
        if (bioInput.getText().length() == 0) bioInput.setText(u.bio);
        if (phoneInput.getText().length() == 0) phoneInput.setText(u.phone);
        // A null photo url means no photo: the remove button is hidden and the placeholder image
        // is shown.
        hasPhoto = u.photoUrl != null;
        removeBtn.setVisibility(hasPhoto ? View.VISIBLE : View.GONE);
        if (hasPhoto) AvatarLoader.load(u.photoUrl, photoView);
        else photoView.setImageResource(R.drawable.avatar_placeholder);
    }

    private void saveBio() {
        // Sends the trimmed bio and phone, with null for the photo and false for removal.
        api.updateProfile(bioInput.getText().toString().trim(),
                phoneInput.getText().toString().trim(), null, false,
                new ApiClient.Cb<JSONObject>() {
            public void ok(JSONObject r) {
                Toast.makeText(ProfileActivity.this, R.string.profile_saved, Toast.LENGTH_SHORT).show();
            }
            public void err(String m) { Toast.makeText(ProfileActivity.this, m, Toast.LENGTH_SHORT).show(); }
        });
    }

    /** Downscale the picked image and upload it as the new photo. */
    private void uploadPhoto(Uri uri) {
        String encoded;
        try {
            // Any read or decode failure ends here with a long toast, before a network request is
            // made.
            encoded = encodePhoto(uri);
        } catch (Exception e) {
            Toast.makeText(this, R.string.photo_error, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.photo_uploading, Toast.LENGTH_SHORT).show();
        // Bio and phone go as null here; only the encoded image and a false remove flag are
        // passed.
        api.updateProfile(null, null, encoded, false, new ApiClient.Cb<JSONObject>() {
            public void ok(JSONObject r) {
                // The avatar cache is cleared before applyUser loads the photo url from the
                // response.
                AvatarLoader.evictAll();
                JSONObject u = r.optJSONObject("user");
                if (u != null) applyUser(User.fromJson(u));
                Toast.makeText(ProfileActivity.this, R.string.photo_updated, Toast.LENGTH_SHORT).show();
            }
            public void err(String m) { Toast.makeText(ProfileActivity.this, m, Toast.LENGTH_LONG).show(); }
        });
    }

    private void removePhoto() {
        // The remove flag is true and every other field is null. The UI goes back to the
        // placeholder only after the server confirms.
        api.updateProfile(null, null, null, true, new ApiClient.Cb<JSONObject>() {
            public void ok(JSONObject r) {
                AvatarLoader.evictAll();
                hasPhoto = false;
                removeBtn.setVisibility(View.GONE);
                photoView.setImageResource(R.drawable.avatar_placeholder);
            }
            public void err(String m) { Toast.makeText(ProfileActivity.this, m, Toast.LENGTH_SHORT).show(); }
        });
    }

    /** Decode → scale longest side to ≤ PHOTO_MAX_PX → JPEG → base64. */
    private String encodePhoto(Uri uri) throws Exception {
        Bitmap bmp;
        // On API 28 and above, ImageDecoder scales while decoding through a target size. Older
        // versions decode at full size with BitmapFactory and then scale the bitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.Source src = ImageDecoder.createSource(getContentResolver(), uri);
            bmp = ImageDecoder.decodeBitmap(src, (decoder, info, s) -> {
                // A software allocation keeps the pixels in ordinary memory for the JPEG compress
                // step below.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                int w = info.getSize().getWidth(), h = info.getSize().getHeight();
                int m = Math.max(w, h);
                // Images are only ever shrunk. For example, 800×600 gives ratio 0.64 and becomes
                // 512×384, while a 400×300 image keeps its size.
                if (m > PHOTO_MAX_PX) {
                    float ratio = (float) PHOTO_MAX_PX / m;
                    decoder.setTargetSize(Math.round(w * ratio), Math.round(h * ratio));
                }
            });
        } else {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                bmp = BitmapFactory.decodeStream(in);
            }
            // decodeStream returns null for data it cannot read. Throwing here sends uploadPhoto
            // to its photo_error toast.
            if (bmp == null) throw new Exception("decode failed");
            int m = Math.max(bmp.getWidth(), bmp.getHeight());
            if (m > PHOTO_MAX_PX) {
                float ratio = (float) PHOTO_MAX_PX / m;
                bmp = Bitmap.createScaledBitmap(bmp,
                        Math.round(bmp.getWidth() * ratio), Math.round(bmp.getHeight() * ratio), true);
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // JPEG at quality 85. NO_WRAP makes the base64 text a single line with no line breaks.
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, bos);
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }
}
