/*
 * Full-screen activity that plays the single StreamChannel passed in the "CHANNEL" intent extra on
 * a TextureView. The player is built only when the texture's surface becomes available and is
 * released when that surface is destroyed, so its lifetime follows the surface. Leaving the
 * screen, by back, the toolbar's up arrow or onStop, runs one teardown path: release the player,
 * drop the keep-screen-on flag and hand the channel back to the caller under "CHANNEL". The screen
 * stays awake only between setupPlayer and that teardown.
 */
package com.zennolix.fragments.livestreaming;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.zennolix.activities.BaseActivity;
import com.zennolix.cmmpsDujana.R;

public class FullViewStreaming extends BaseActivity {
    /**
     * Receives the video; its surface listener is what creates and destroys the player.
     */
    private TextureView textureView;
    /**
     * Channel read from the launching intent; it is returned unchanged as the result so the caller
     * can put it back into its list.
     */
    private StreamChannel currentChannel;
    /** Plays the channel on textureView's surface once it is available; null when stopped. */
    SimpleExoPlayer player;


    /**
     * Removes keep-screen-on; exceptions are swallowed because it also runs during teardown, when
     * the window may already be gone.
     */
    private void clearScreenOn() {
        try {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /** Stops and frees the player, if one plays; a second call does nothing. */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Only registers the surface listener; playback starts later, when onSurfaceTextureAvailable
     * fires.
     */
    private void setupPlayer(StreamChannel channel) {
        //prevent screen lock while playing
        clearScreenOn();
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                // A player is built here rather than in onCreate because a Surface can only be
                // wrapped once the SurfaceTexture exists.
                player = new SimpleExoPlayer.Builder(FullViewStreaming.this).build();
                player.setVideoSurface(new Surface(surfaceTexture));
                player.setMediaItem(MediaItem.fromUri(channel.apiUrl));
                player.setPlayWhenReady(true);
                player.prepare();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning true lets the TextureView release the SurfaceTexture itself once the
                // player no longer uses it.
                releasePlayer();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
    }


    /**
     * Sets up a transparent, untitled toolbar whose up arrow goes through the same back path as
     * the system back button.
     */
    private void setGUI() {
        textureView = findViewById(R.id.textureView);
        ProgressBar mLoadingBar = (ProgressBar) findViewById(R.id.mLoadingBar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        try {
            releasePlayer();
            clearScreenOn();
            // The channel goes back even on cancel; the fragment reads it in onActivityResult to
            // replace its entry and resume playback.
            setResult(Activity.RESULT_CANCELED, new Intent().putExtra("CHANNEL", currentChannel));
        } catch (Exception e) {

        }
        // The base back handling runs last, so the player and window flag are already cleaned up
        // when the activity finishes.
        super.onBackPressed();
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //call before setting content view
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_fullview_streaming);
        setGUI();
        // Read before setupPlayer, because the surface listener uses this channel's apiUrl.
        currentChannel = getIntent().getParcelableExtra("CHANNEL");
        setupPlayer(currentChannel);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Moving the activity out of view runs the full back path, so it releases playback and
        // finishes, and does not resume later.
        onBackPressed();
    }
}
