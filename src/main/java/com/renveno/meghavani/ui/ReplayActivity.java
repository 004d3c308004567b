/*
 * Plays a recorded broadcast. It is started through intent(), which copies a CallLog's recording
 * url, title and start time into extras. onCreate shows the title and formatted date, builds an
 * ExoPlayer set up for speech, attaches it to the control bar and starts playback at once.
 * onDestroy releases the player.
 */
package com.renveno.meghavani.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerControlView;

import com.renveno.meghavani.R;
import com.renveno.meghavani.model.CallLog;

import java.text.DateFormat;
import java.util.Date;

/** Plays the recorded audio of a finished broadcast. */
public class ReplayActivity extends AppCompatActivity {

    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_STARTED_AT = "started_at";

    /**
     * The extra keys are private, so this factory is the way to build a valid launch intent.
     */
    public static Intent intent(Context ctx, CallLog call) {
        return new Intent(ctx, ReplayActivity.class)
                .putExtra(EXTRA_URL, call.recordingUrl)
                .putExtra(EXTRA_TITLE, call.title)
                .putExtra(EXTRA_STARTED_AT, call.startedAt);
    }

    private ExoPlayer player;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_replay);
        setTitle(R.string.replay_title);

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        // A missing start time defaults to 0, which formats as the epoch.
        String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(getIntent().getLongExtra(EXTRA_STARTED_AT, 0)));

        TextView broadcastTitle = findViewById(R.id.replay_broadcast_title);
        // A null or empty title hides the title view. Otherwise the title is shown through the
        // quoted_title string.
        if (title == null || title.isEmpty()) broadcastTitle.setVisibility(View.GONE);
        else broadcastTitle.setText(getString(R.string.quoted_title, title));
        ((TextView) findViewById(R.id.replay_date)).setText(date);

        player = new ExoPlayer.Builder(this).build();
        // Speech content; passing true lets the player handle audio focus.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .build(), true);
        // Playback errors are shown as a long toast that includes the exception message.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                Toast.makeText(ReplayActivity.this,
                        getString(R.string.stream_error, error.getMessage()),
                        Toast.LENGTH_LONG).show();
            }
        });
        PlayerControlView controls = findViewById(R.id.player_controls);
        controls.setPlayer(player);
        controls.setShowTimeoutMs(0); // keep the play bar on screen

        // The recording url from the extras is the only media item.
        player.setMediaItem(MediaItem.fromUri(getIntent().getStringExtra(EXTRA_URL)));
        player.prepare();
        player.play();
    }

    @Override
    protected void onDestroy() {
        // The null check and reset make release run at most once for this player.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
