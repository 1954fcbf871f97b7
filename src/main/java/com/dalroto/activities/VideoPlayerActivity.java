/*
 * Plays the video whose URI is the launching intent's data, full screen, with a media controller
 * and a back button. onCreate first checks for an active Wi-Fi connection and plays at once when
 * there is one. Without one it shows a warning: the Continue button or cancelling the dialog plays
 * the video anyway, and the Settings button opens the system Wi-Fi settings for a result.
 * onActivityResult repeats the check when the settings screen returns. playVideo inflates the
 * layout, wires up the views and shows a progress bar until the player is prepared, then starts
 * playback and shows the controls.
 */
package com.dalroto.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.dalroto.LockScreenTask;
import com.dalroto.R;

public class VideoPlayerActivity extends Activity {

    ProgressBar progressBar;
    VideoView videoView;
    RelativeLayout layout;
    MediaController mediaController;
    LinearLayout topBar;
    ImageView backButton;

    /**
     * A new builder is created each time the warning is shown.
     */
    AlertDialog.Builder wifiWarning;
    /**
     * Request code that links the Wi-Fi settings launch to onActivityResult.
     */
    private final int WIFI_CODE = 1010;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!checkIfWifiConnected(this)) {
            wifiWarning = new AlertDialog.Builder(this);
            wifiWarning.setMessage("Please use WiFi when accessing video resources to minimize wireless data charges. ");
            wifiWarning.setPositiveButton("Continue",new DialogInterface.OnClickListener() {
                @Override
                public void onClick (DialogInterface dialog, int which) {
                    // Dismissed first so the warning does not cover the player layout that
                    // playVideo sets.
                    dialog.dismiss();
                    playVideo();
                }
            });
            wifiWarning.setNegativeButton("Settings",new DialogInterface.OnClickListener() {
                @Override
                public void onClick (DialogInterface dialog, int which) {
                    // Opens the system Wi-Fi settings. When that screen returns with WIFI_CODE,
                    // the connection check runs again.
                    Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivityForResult(i, WIFI_CODE);
                }
            });
            // Pressing back or touching outside the dialog counts the same as Continue.
            wifiWarning.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel (DialogInterface dialog) {
                    playVideo();
                }
            });
            wifiWarning.create().show();
        }
        else{
            playVideo();
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // resultCode is not read; only the connection state when the settings screen returns
        // decides what happens next.
        if(requestCode == WIFI_CODE){
            if (!checkIfWifiConnected(this)) {
                wifiWarning = new AlertDialog.Builder(this);
                wifiWarning.setMessage("Please use WiFi when accessing video resources to minimize wireless data charges. ");
                wifiWarning.setPositiveButton("Continue",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        dialog.dismiss();
                        playVideo();
                    }
                });
                wifiWarning.setNegativeButton("Settings",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivityForResult(i, WIFI_CODE);
                    }
                });
                wifiWarning.create().show();
            }
            else{
                playVideo();
            }
        }


    }

    private boolean checkIfWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and the absence of an active network both count as not
        // being on Wi-Fi.
        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo():null;

        if (activeNetworkInfo != null) { // connected to a network
            // Only a connected network of type TYPE_WIFI passes, so mobile data or a Wi-Fi network
            // that is still connecting returns false.
            if (activeNetworkInfo.isConnected() && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
        }
        return false;
    }

    private void playVideo() {
        try {
            // The layout is set here rather than in onCreate, so no player views exist while the
            // Wi-Fi warning is showing.
            setContentView(R.layout.video_player);

            progressBar = (ProgressBar)findViewById(R.id.video_player_progress_bar);
            topBar = (LinearLayout)findViewById(R.id.video_player_top_bar);
            backButton = (ImageView)findViewById(R.id.video_player_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    finish();
                }
            });
            layout = (RelativeLayout)findViewById(R.id.video_player_layout);
            mediaController = new MediaController(this) {
                public void show() {
                    super.show();
                }
                public void show (int timeout) {
                    super.show(timeout);
                }
                public void hide () {
                    super.hide();
                }
            };
            Intent i = getIntent();
            videoView = (VideoView)findViewById(R.id.video_player_video_view);
            // The controller is attached before the URI is set, and it is anchored to the whole
            // player layout further down.
            videoView.setMediaController(mediaController);
            i.getData();
            // Setting the URI makes the VideoView start preparing the source asynchronously.
            videoView.setVideoURI(i.getData());
            videoView.requestFocus();
            mediaController.setAnchorView(layout);
            // Preparation ends in this callback on the main thread; until then the progress bar
            // made visible below covers the wait.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // finished buffering!
                    progressBar.setVisibility(View.GONE);
                    mp.start();
                    mediaController.show();
                }
            });
            // Made visible after the prepared listener is registered, and hidden again when
            // onPrepared runs.
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Quick hack to make video view respond to orientation changes
     */
    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        // This is called only when the activity handles configuration changes itself rather than
        // being recreated. Each view is then redrawn at the new size.
        super.onConfigurationChanged(newConfig);
        videoView.invalidate();
        mediaController.invalidate();
        progressBar.invalidate();
    }

    @Override
    public void onUserInteraction () {
        super.onUserInteraction ();

        // Every key, touch or trackball event during playback restarts the LockScreenTask timer.
        LockScreenTask.reset_start_Dynamic_Timer ();
    }
}
