/*
 * Plays one media item, given as the "path" extra, in an ExoPlayer-backed view. onCreate checks
 * the path, builds a single progressive media source and either restores or resets the resume
 * state. The player is built by initializePlayer and torn down by releasePlayer, in lifecycle
 * pairs chosen by SDK level. Playback position, play-when-ready and track selector parameters are
 * captured before each release and in onSaveInstanceState, so a rebuilt player seeks back to where
 * the old one stopped. The inner listener re-prepares after behind-live-window errors, and the
 * error provider maps decoder failures to string resources.
 */
package com.zennolix.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.zennolix.activities.BaseActivity;
import com.zennolix.cmmpsDujana.R;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * PlaybackPreparer lets the player view's retry action call preparePlayback. The controller
 * visibility callback is left empty.
 */
public class PlayerActivity extends BaseActivity implements PlaybackPreparer, PlayerControlView.VisibilityListener {

    private DefaultTrackSelector trackSelector;
    /**
     * These parameters outlive any single player. They are copied from the selector on release and
     * on save, and applied to each new selector in initializePlayer.
     */
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    private MediaSource mediaSource;
    private SimpleExoPlayer player;
    private PlayerView playerView;

    private boolean autoPlay;
    /**
     * C.INDEX_UNSET here means there is no resume point, and initializePlayer then prepares from
     * the default position.
     */
    private int resumeWindow;
    private long resumePosition;

    /**
     * Performs no checks on path; an empty or missing file path is handled by onCreate.
     */
    public static void start(Context context, String path) {
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra("path", path);
        context.startActivity(intent);
    }

    /**
     * Used on a fresh launch and after a behind-live-window error, so the next prepare starts from
     * the default position with autoplay on.
     */
    private void resetState() {
        autoPlay = true;
        resumeWindow = C.INDEX_UNSET;
        resumePosition = C.TIME_UNSET;
    }

    /**
     * Builds a player only when none exists; otherwise it reuses the current one. In both cases it
     * seeks if needed and prepares the mediaSource set in onCreate. It relies on onCreate having
     * assigned playerView, mediaSource and trackSelectorParameters.
     */
    private void initializePlayer() {
        if (player == null) {
            ExoTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            RenderersFactory renderersFactory = new DefaultRenderersFactory(this, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
            trackSelector = new DefaultTrackSelector(trackSelectionFactory);
            trackSelector.setParameters(trackSelectorParameters);
            player = new SimpleExoPlayer.Builder(mContext, renderersFactory).setTrackSelector(trackSelector).build();
            player.addListener(new PlayerEventListener());
            player.setPlayWhenReady(autoPlay);
            player.addAnalyticsListener(new EventLogger(trackSelector));
            playerView.setPlayer(player);
            playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
            playerView.setPlaybackPreparer(this);
        }
        // Example: a release at window 0, position 42000 ms leaves resumeWindow 0. The player then
        // seeks to (0, 42000) and prepares with resetPosition false. On a fresh start resumeWindow
        // is unset, so resetPosition is true.
        boolean haveResumePosition = resumeWindow != C.INDEX_UNSET;
        if (haveResumePosition) {
            player.seekTo(resumeWindow, resumePosition);
        }
        player.prepare(mediaSource, !haveResumePosition, false);
    }

    /**
     * State and parameters are read before release() because the released player can no longer
     * report them. Nulling the player makes the next initializePlayer build a new one.
     */
    private void releasePlayer() {
        if (player != null) {
            saveTrackSelectorParameters();
            updatePlayerState();
            player.release();
            player = null;
            trackSelector = null;
        }
    }

    private void updatePlayerState() {
        if (player != null) {
            autoPlay = player.getPlayWhenReady();
            resumeWindow = player.getCurrentWindowIndex();
            // Clamps a negative content position to 0 so a later seek never gets a negative time.
            resumePosition = Math.max(0, player.getContentPosition());
        }
    }

    private void saveTrackSelectorParameters() {
        if (trackSelector != null) {
            trackSelectorParameters = trackSelector.getParameters();
        }
    }

    /**
     * Each call makes a new data source factory sharing the static bandwidth meter. Only
     * progressive (single-file) sources are built.
     */
    private MediaSource buildMediaSource(Uri uri) {
        DataSource.Factory mediaDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "UDTeSchool"), bandwidthMeter);
        return new ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
    }

    /**
     * Static, so every instance of this activity shares the same meter and cookie store.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    private static final CookieManager cookieManager = new CookieManager();

    static {
        // The policy accepts cookies only from the server that set them. onCreate installs this
        // manager as the process-wide default CookieHandler.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Returns whether the error is a source error caused by a {@link BehindLiveWindowException}.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        // Only source errors can wrap a BehindLiveWindowException, so other error types return
        // false at once.
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        // Walks the whole cause chain, because the exception may be nested at any depth.
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private void showToastFromResource(int res) {
        showToast(getString(res));
    }

    @Override
    public void preparePlayback() {
        // Called by the player view's retry action. It re-prepares using whatever resume state the
        // error handler saved.
        initializePlayer();
    }

    @Override
    public void onVisibilityChange(int visibility) {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The player view gets the first chance at key events, such as media keys. The activity's
        // default handling runs only if the view did not consume the event.
        return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is swapped in only when it is not already the default, so recreating the
        // activity leaves the handler unchanged.
        CookieHandler currentHandler = CookieHandler.getDefault();
        if (currentHandler != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }
        setContentView(R.layout.player_activity);
        String path = getIntent().getStringExtra("path");
        // Null, empty and paths shorter than 5 characters are all rejected before any file or URL
        // handling.
        if (TextUtils.isEmpty(path)
                || path.length() < 5) {
            showToastFromResource(R.string.file_does_not_exist);
            onBackPressed();
            return;
        }
        Uri uir = null;
        // The case-insensitive "http" prefix also matches https. Anything else is treated as a
        // filesystem path that must exist.
        if (path.toLowerCase().startsWith("http")) {
            uir = Uri.parse(path);
        } else {
            File file = new File(path);
            if (!file.exists()) {
                showToastFromResource(R.string.file_does_not_exist);
                onBackPressed();
                return;
            }
            uir = Uri.fromFile(file);
        }
        mediaSource = buildMediaSource(uir);
        playerView = findViewById(R.id.player_view);
        playerView.setControllerVisibilityListener(this);
        playerView.setErrorMessageProvider(new PlaybackErrorMessageProvider());
        playerView.requestFocus();
        // Reads the keys written by onSaveInstanceState. Without a saved bundle, default selector
        // parameters and a reset state are used.
        if (savedInstanceState != null) {
            trackSelectorParameters = savedInstanceState.getParcelable("track_selector_parameters");
            autoPlay = savedInstanceState.getBoolean("auto_play");
            resumeWindow = savedInstanceState.getInt("window");
            resumePosition = savedInstanceState.getLong("position");
        } else {
            trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder().build();
            resetState();
        }
        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Dims the back button, then fades it back in over 150 ms, and navigates back only
                // when the animation ends.
                v.setAlpha(.4f);
                v.animate()
                        .alpha(1)
                        .setDuration(150)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                onBackPressed();
                            }
                        })
                        .start();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every lifecycle pair tests the same Util.SDK_INT threshold. At 23 or below the player is built
        // and released in onResume/onPause, otherwise in onStart/onStop, so each build has exactly
        // one matching release.
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array, as from a cancelled request, is ignored.
        if (grantResults.length == 0) {
            return;
        }
        // Only the first grant result decides whether to build the player or close the activity.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initializePlayer();
        } else {
            showToastFromResource(R.string.storage_permission_denied);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // At SDK 23 and below this always runs after onPause released the player. Above 23 it runs
        // only if onStart left no player.
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fields are refreshed from the live player first, so the bundle holds the current
        // position rather than the last released one.
        saveTrackSelectorParameters();
        updatePlayerState();
        outState.putParcelable("track_selector_parameters", trackSelectorParameters);
        outState.putBoolean("auto_play", autoPlay);
        outState.putInt("window", resumeWindow);
        outState.putLong("position", resumePosition);
    }

    @Override
    public void onStart() {
        super.onStart();
        // For SDK above 23 the player lives from onStart to onStop, which matches the release in
        // onStop.
        if (Util.SDK_INT > 23) {
            initializePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }



    /**
     * Most callbacks defer to the interface defaults. Only the discontinuity and error callbacks
     * change this activity's state.
     */
    private class PlayerEventListener implements Player.EventListener {
        @Override
        public void onSeekProcessed() {
            Player.EventListener.super.onSeekProcessed();
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            Player.EventListener.super.onLoadingChanged(isLoading);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // Keep the resume position current while a playback error is pending.
            if(player.getPlaybackError() != null) {
                updatePlayerState();
            }
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Player.EventListener.super.onPlaybackParametersChanged(playbackParameters);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {
            Player.EventListener.super.onTimelineChanged(timeline, manifest, reason);
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Player.EventListener.super.onRepeatModeChanged(repeatMode);
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            Player.EventListener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // On a behind-live-window error the resume point is discarded and the current player
            // is prepared again from the default position. For any other error the state is saved,
            // so a retry through preparePlayback resumes where playback failed.
            if (isBehindLiveWindow(e)) {
                resetState();
                initializePlayer();
            } else {
                updatePlayerState();
            }
        }
    }


    private class PlaybackErrorMessageProvider implements ErrorMessageProvider<ExoPlaybackException> {
        @SuppressLint("StringFormatInvalid")
        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
            // The generic message is kept for every error other than a renderer
            // decoder-initialization failure.
            String errorString = getString(R.string.error_generic);
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = e.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    // A null codecInfo means no decoder was selected. The message then reports a
                    // decoder query failure, a missing secure decoder, or no decoder for the MIME
                    // type. A non-null codecInfo means the named decoder failed to instantiate.
                    if (decoderInitializationException.codecInfo == null) {
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString =
                                    getString(
                                            R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                        } else {
                            errorString = getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
                        }
                    } else {
                        errorString =
                                getString(
                                        R.string.error_instantiating_decoder, decoderInitializationException.codecInfo.name);
                    }
                }
            }
            // The returned pair always has 0 as its first element and the chosen message as its
            // second.
            return Pair.create(0, errorString);
        }
    }
}
