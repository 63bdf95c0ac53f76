/*
 * Plays the video at the launching intent's "url" extra in a VideoView with media controls and
 * closes itself when playback completes. Across activity recreation, onSaveInstanceState stores
 * the current position under "seek" and pauses, and onCreate restores it before VideoPlay seeks
 * there. A fresh launch starts at the default stopSeek.
 */
package com.bratalio.util;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.widget.MediaController;
import android.widget.VideoView;

import kr.co.fennenia.banzicomicbook.R;

public class VideoPlayer extends Activity {
	
	Intent intent;
	String url;
	/**
	 * Start position in milliseconds; 1500 means a first launch begins 1.5 seconds into the video.
	 */
	private int stopSeek = 1500;
	private final String SEEK = "seek";
	VideoView videoView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoview);
		
		intent=getIntent();
		// Requires the intent to carry extras with a "url" entry; its value is turned into a
		// string and parsed as the video URI.
		url=intent.getExtras().get("url").toString();
		
        // Only a recreated activity has saved state; its saved position replaces the 1500 ms
        // default.
        if(savedInstanceState != null ) {
                   stopSeek  = 
                        savedInstanceState.getInt(SEEK);
        }
		VideoPlay();
	}
	
	@Override 
	   protected void onSaveInstanceState(Bundle outState) {
	      super.onSaveInstanceState(outState);
	      // Reads the position before pausing so the saved value matches where playback stopped,
	      // e.g. 42000 ms restores 42 seconds in.
	      stopSeek = videoView.getCurrentPosition();
	      outState.putInt(SEEK, stopSeek);
	      videoView.pause();
    }
	
    private void VideoPlay(){
    	videoView = (VideoView)findViewById(R.id.videoView);
    	Uri video = Uri.parse(url);
    	
    	MediaController mediaController = new MediaController(this);
    	mediaController.setAnchorView(videoView);
    	
    	videoView.setMediaController(mediaController);
    	videoView.setVideoURI(video);
    	videoView.requestFocus();
    	videoView.start();
        videoView.setOnCompletionListener(completion);
        // The seek follows start; VideoView keeps a seek requested before the media is prepared
        // and applies it once preparation finishes.
        videoView.seekTo(stopSeek);
    }

    MediaPlayer.OnCompletionListener completion = new MediaPlayer.OnCompletionListener() {
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			videoView.setMediaController(null);
			finish();
		}
	};

	@Override
    protected void onDestroy() {
    	super.onDestroy();
        PowerManager mPwrMgr = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wl = mPwrMgr.newWakeLock(PowerManager.FULL_WAKE_LOCK, "hard_wake_always");
        if (wl.isHeld()) {
            wl.release();
        }
    }
}
