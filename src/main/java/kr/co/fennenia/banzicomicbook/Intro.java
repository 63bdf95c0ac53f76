/*
 * Splash screen that makes sure a GCM registration exists, stores the screen size in the static
 * width and height, and plays the bundled intro video before opening Act_Banzi_main. Resolutions
 * outside four listed sizes, in either orientation, first get a warning dialog, and confirming or
 * cancelling it still plays the video. The back key is ignored, so reaching the end of the video
 * is the only path to the main screen.
 */
package kr.co.fennenia.banzicomicbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.VideoView;

import com.google.android.gcm.GCMRegistrar;

public class Intro extends Activity {
	private static final String		SENDER_ID = "YOUR_GCM_SENDER_ID";
	private VideoView 				video=null;
	MediaPlayer.OnCompletionListener completion=new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			exit();
		}
	};
	int select;
	public static int width,
					  height;
	Dialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_intro);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		/** GCM 설정 **/
		String regId = GCMRegistrar.getRegistrationId(this);
		// Registers only when no ID is stored yet; the check runs on every resume.
		if (regId == null || regId.equals("")) {
			GCMRegistrar.register(this, SENDER_ID);
		}
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;
		select = 0;
		// For example, 720x1280 or 1280x720 sets select to 1, while 768x1280 falls through to the
		// else branch and shows the warning.
		if((width == 480 && height == 800)||(width == 800 && height == 480)) {
			select = 1;
		} else if((width == 720 && height == 1280)||(width == 1280 && height == 720)) {
			select = 1;
		} else if((width == 800 && height == 1280)||(width == 1280 && height == 800)) {
			select = 1;
		} else if((width == 1080 && height == 1920)||(width == 1920 && height == 1080)) { 
			select = 1;
		} else {
			select = 0;
		}
		
		if(select == 1) {
			startVideo();
		} else if(dialog == null || !dialog.isShowing()) {	// 경고창은 하나만
			dialog = new AlertDialog.Builder(this).setTitle("기종정보")
			.setMessage("해당기기는 지원되지 않는 해상도입니다.\n화면이 깨지거나 일그러질 수 있습니다.")
			.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(
						DialogInterface dialog, int which) {
					startVideo();
				}
			}).show();
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					startVideo();
				}
			});
		}
	}
	
	private void startVideo() {
		video=(VideoView)findViewById(R.id.videoView);
		Uri uri=Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.intro);
		video.setVideoURI(uri);
		video.requestFocus();
		video.start();
		video.setOnCompletionListener(completion);
	}
	
	// 인트로 재생 중 뒤로가기 무시
	@Override
	public void onBackPressed() {
	
	}
	
	private void exit() {
		video.stopPlayback();
		startActivity(new Intent(Intro.this, Act_Banzi_main.class));
		// Finishing here means back from the main screen does not return to the intro.
		finish();
	}
}
