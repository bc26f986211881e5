/*
 * The file path is read from the arguments, and the VideoView gets a MediaController anchored to
 * it. Playback starts only from the prepared callback, which also hides the progress bar. onPause
 * pauses a playing video, and onDestroyView stops playback when the view goes.
 */
package com.miderel.wowchat.Chat.Usesrs_Chat.Videos;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.miderel.wowchat.R;

/**
 * Plays a downloaded chat video; the argument "path" is the file path of the local copy.
 */
public class Play_Video_F extends Fragment {

    View view;
    VideoView videoView;
    ProgressBar p_bar;
    String path;

    public Play_Video_F() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_play_video, container, false);

        // With no arguments, or no "path" key, path stays null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            path = bundle.getString("path");
        }

        p_bar = view.findViewById(R.id.p_bar);
        videoView = view.findViewById(R.id.videoview);
        MediaController mediaController = new MediaController(getContext());
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // VideoView prepares the file asynchronously, so start waits for this callback rather than
        // following setVideoPath.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                p_bar.setVisibility(View.GONE);
                videoView.start();
            }
        });
        // With no path nothing is loaded, so the prepared callback never runs and the progress bar
        // stays visible.
        if (path != null) {
            videoView.setVideoPath(path);
        }

        view.findViewById(R.id.GoBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause is called only if the video is playing. Returning does not resume playback by
        // itself; the controller is used for that.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (videoView != null) {
            // stopPlayback releases the player along with the view. A new view loads the file
            // again from path.
            videoView.stopPlayback();
        }
    }
}
