/*
 * Plays one lesson URL with ExoPlayer, showing a full video surface for video lessons and only the
 * transport controls for audio. onCreate builds an HTTP data source that attaches the session
 * token as a bearer header and wires it into the player. It then picks the view from the is_video
 * extra and starts playback at once. onPause pauses the player and onDestroy releases it; the
 * activity owns the player for its whole life.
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
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerControlView;
import androidx.media3.ui.PlayerView;

import com.renveno.meghavani.R;
import com.renveno.meghavani.net.Session;

import java.util.HashMap;
import java.util.Map;

/**
 * ExoPlayer for lessons. Used for both videos and audio-only lessons — video
 * through a PlayerView, audio through the bare controls. The Authorization
 * header rides on the data source factory so authenticated lesson requests
 * carry the session token.
 */
public class LessonPlayerActivity extends AppCompatActivity {

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_IS_VIDEO = "is_video";

    private ExoPlayer player;
    private PlayerView playerView;

    public static Intent intent(Context ctx, String title, String url, boolean isVideo) {
        return new Intent(ctx, LessonPlayerActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_IS_VIDEO, isVideo);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Block screenshots and screen recording of lesson content.
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE,
                android.view.WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_lesson_player);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String url = getIntent().getStringExtra(EXTRA_URL);
        boolean isVideo = getIntent().getBooleanExtra(EXTRA_IS_VIDEO, false);

        setTitle(R.string.lesson);
        ((TextView) findViewById(R.id.lesson_title)).setText(title);
        playerView = findViewById(R.id.player_view);
        PlayerControlView controls = findViewById(R.id.player_controls);
        TextView status = findViewById(R.id.lesson_status);

        Map<String, String> headers = new HashMap<>();
        String token = Session.token(this);
        // Without a session token, requests go out with no Authorization header at all.
        if (token != null) headers.put("Authorization", "Bearer " + token);
        // Connections fail after 15 seconds and stalled reads after 30; either failure surfaces
        // through onPlayerError.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setDefaultRequestProperties(headers)
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(30_000);

        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(httpFactory))
                .build();
        // The true argument lets the player manage audio focus itself. The speech content type is
        // used for audio lessons and movie for video.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(isVideo ? C.AUDIO_CONTENT_TYPE_MOVIE
                        : C.AUDIO_CONTENT_TYPE_SPEECH)
                .build(), true);

        // An error is shown both inline, with the player's message, and as a toast. Playback is
        // not retried.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                status.setText(getString(R.string.stream_error, error.getMessage()));
                Toast.makeText(LessonPlayerActivity.this, R.string.lesson_play_failed,
                        Toast.LENGTH_LONG).show();
            }
        });

        // Only the view that receives the player is made visible, so the one player drives
        // whichever UI fits the lesson.
        if (isVideo) {
            playerView.setVisibility(View.VISIBLE);
            playerView.setPlayer(player);
        } else {
            controls.setVisibility(View.VISIBLE);
            controls.setPlayer(player);
            controls.setShowTimeoutMs(0); // always visible
        }

        // prepare starts loading the item, and play makes it begin as soon as enough is buffered.
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.play();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // There is no matching resume in onResume; on return, the user restarts playback with the
        // controls.
        if (player != null) player.pause();
    }

    @Override
    protected void onDestroy() {
        // Releasing frees the player's decoders and network resources. Nulling the field makes the
        // guards in onPause and here skip a released player, and the view is detached afterwards.
        if (player != null) {
            player.release();
            player = null;
        }
        if (playerView != null) playerView.setPlayer(null);
        super.onDestroy();
    }
}
