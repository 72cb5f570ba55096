/*
 * Lists live channels that ChannelLoader fetches into this fragment's own list and plays the
 * selected one inline on a SurfaceView. While a channel plays, a CountDownTimer spends that
 * channel's timeLeftMillis, and when it runs out playback stops and the list is reloaded. A
 * bottom-sheet picker changes selectedIndex and restarts playback through the play button. The
 * expand button sends the channel to FullViewStreaming with request code 2224, and the returned
 * channel replaces the list entry before playback resumes. Pause, view destruction and destroy all
 * go through stopPlayback, which releases the player, clears keep-screen-on and resets the
 * buttons.
 */
package com.zennolix.fragments.livestreaming;

import app.fragment.BaseFragment;
import app.util.UiUtils;
import app.util.MessageUtils;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;

import java.util.ArrayList;

public class StreamChannelsFragment extends BaseFragment implements ChannelListView {
    private ProgressBar loadingBar;
    private SurfaceView videoSurface;
    private LinearLayout emptyView;
    private MyTextView filterText, noRecordText;
    private ImageView playButton, expandButton;
    private View rootView;
    private BottomSheetDialog bottomSheet;
    /**
     * Owned here but cleared and refilled by ChannelLoader through getChannels, so replacing this
     * reference would disconnect the loader.
     */
    private ArrayList<StreamChannel> channels = new ArrayList<>();
    private ChannelLoader loader;
    /**
     * Position in channels of the channel to play; it starts at 0 and is only compared with the
     * list size in some paths.
     */
    private int selectedIndex = 0;

    // countdowntimer for timer
    private CountDownTimer countDownTimer;
    /** Plays the selected channel on videoSurface while its allowance counts down; null when stopped. */
    SimpleExoPlayer player;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live_streaming, container, false);
    }

    /**
     * Plays the selected channel only if the list is non-empty, its URL has at least 5 characters
     * and more than 1 ms of allowance is left; otherwise it shows the matching message.
     */
    private void playChannel() {
        if (channels.size() > 0) {
            final StreamChannel channel = channels.get(selectedIndex);
            filterText.setText(channel.toString());
            if (!TextUtils.isEmpty(channel.apiUrl) && channel.apiUrl.length() >= 5) {
                if (channel.timeLeftMillis > 1) {
                    // Releases any earlier player first so only one stream plays; the button swap
                    // this causes is reversed a few lines below.
                    stopPlayback();
                    getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    startCountdown(channel);
                    // Each play builds a new player, because stopPlayback released and nulled the
                    // previous one.
                    player = new SimpleExoPlayer.Builder(mContext).build();
                    player.setVideoSurfaceView(videoSurface);
                    player.setMediaItem(MediaItem.fromUri(channel.apiUrl));
                    player.setPlayWhenReady(true);
                    player.prepare();
                    expandButton.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                    UiUtils.showWords((View) playButton.getParent());
                } else {
                    MessageUtils.showMessage(rootView, R.string.your_today_limit_exceed);
                }
            } else {
                MessageUtils.showMessage(rootView, R.string.channel_details_not_available);
            }
        }
    }

    /**
     * Can run after the view is gone, from onDestroy, so failures from the activity or the buttons
     * are caught and logged instead of crashing.
     */
    private void stopPlayback() {
        try {
            if (player != null) {
                player.release();
                player = null;
            }
            getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            playButton.setVisibility(View.VISIBLE);
            expandButton.setVisibility(View.GONE);
            UiUtils.showWords((View) playButton.getParent());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts down the channel's own allowance, so time spent is stored in the shared StreamChannel
     * and survives switching channels. A timer that is already running is cancelled so only one
     * counts; each 1000 ms tick subtracts 1000, for example 300000 becomes 299000 after the first
     * tick.
     */
    private void startCountdown(final StreamChannel channel) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(channel.timeLeftMillis, 1000) {
            @Override
            public void onTick(long l) {
                // Ticks that arrive while the fragment is being removed do not reduce the
                // allowance.
                if (isRemoving()) {
                    return;
                }
                channel.timeLeftMillis = Math.abs(channel.timeLeftMillis - 1000);
            }

            @Override
            public void onFinish() {
                // When the allowance is gone, playback stops, the local value is zeroed, and a
                // reload fetches the server's current allowances.
                stopPlayback();
                channel.timeLeftMillis = 0;
                loader.loadChannels();
            }
        };
        countDownTimer.start();
    }

    /**
     * Returns early if the sheet is already open, so repeated taps cannot stack dialogs; rows use
     * StreamChannel.toString.
     */
    public void showChannelPicker() {
        if (bottomSheet != null && bottomSheet.isShowing()) {
            return;
        }
        View view = getLayoutInflater().inflate(R.layout.bottomsheet_listview_layout, null);
        ListView mBottomList = (ListView) view.findViewById(R.id.mBottomList);
        BaseAdapter adapter = new ArrayAdapter(mContext, R.layout.bottomsheet_list_row, channels);
        mBottomList.setAdapter(adapter);
        ((MyTextView) view.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bottomSheet != null && bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                }
            }
        });
        mBottomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                if (bottomSheet != null && bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                }
                // Tapping the channel already selected only closes the sheet; a new choice goes
                // through the play button's click listener, which runs playChannel.
                if (selectedIndex != i) {
                    selectedIndex = i;
                    playButton.performClick();
                }
            }
        });
        bottomSheet = new BottomSheetDialog(mContext);
        bottomSheet.setContentView(view);
        bottomSheet.show();
    }


    @Override
    public void onDestroy() {
        stopPlayback();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Detaching the loader here stops a channel reply from arriving later and writing to views
        // that no longer exist.
        stopPlayback();
        loader.clearView();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopPlayback();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loader is created before any listener or loadChannels call can use it.
        loader = new ChannelLoader(this);
        rootView = view;
        loadingBar = (ProgressBar) view.findViewById(R.id.mLoadingBar);
        emptyView = (LinearLayout) view.findViewById(R.id.llEmptyView);
        playButton = view.findViewById(R.id.ivPlay);
        expandButton = view.findViewById(R.id.ivExpand);
        noRecordText = view.findViewById(R.id.tvNoRecord);
        filterText = view.findViewById(R.id.tvFilter);
        MyTextView tvTimer = view.findViewById(R.id.tvTimer);
        noRecordText.setText(R.string.channel_details_not_available);
        playButton.setOnClickListener(v -> playChannel());
        filterText.setOnClickListener(v -> {
            if (channels.size() > 0) {
                showChannelPicker();
            }
        });
        expandButton.setOnClickListener(view1 -> {
            // Guards against an index left over from a larger list after a reload shrank it.
            if (channels.size() > selectedIndex) {
                StreamChannel channel = channels.get(selectedIndex);
                if (channel.timeLeftMillis > 1) {
                    expandButton.setClickable(false);
                    // The button is disabled for 200 ms so a double tap cannot launch two
                    // full-screen players.
                    expandButton.postDelayed(() -> expandButton.setClickable(true), 200);
                    // Started on the activity with request code 2224; the inline player is stopped
                    // afterwards so the stream does not play twice.
                    getActivity().startActivityForResult(new Intent(mContext, FullViewStreaming.class).putExtra("CHANNEL", channel), 2224);
                    stopPlayback();
                } else {
                    MessageUtils.showMessage(rootView, R.string.your_today_limit_exceed);
                }
            }
        });
        loader.loadChannels();
        videoSurface = (SurfaceView) view.findViewById(R.id.surfaceView);
    }


    @Override
    public ArrayList<StreamChannel> getChannels() {
        return channels;
    }


    @Override
    public void hideLoading() {
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void showEmptyMessage(String message) {
        emptyView.setVisibility(View.VISIBLE);
        noRecordText.setText(message);
    }

    @Override
    public HomeScreen getHomeScreen() {
        return getHomeActivity();
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The returned channel replaces the entry at selectedIndex, and playChannel then resumes
        // inline with its allowance checked again.
        if (requestCode == 2224) {
            if (selectedIndex < channels.size()) {
                channels.set(selectedIndex, data.getParcelableExtra("CHANNEL"));
                playChannel();
            }
        }
    }

    @Override
    public void showChannels() {
        filterText.setVisibility(View.VISIBLE);
        // Labels the current selection, which keeps its old index after a reload.
        filterText.setText(channels.get(selectedIndex).toString());
        playButton.setVisibility(View.VISIBLE);
        UiUtils.showWords((View) playButton.getParent());
        videoSurface.setVisibility(View.VISIBLE);
    }
}
