package hk.edu.garderio.cuhkmobile;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video whose url comes in the INTENT_VIDEO_URL extra, full screen with the standard
 * playback controls. The screen closes when the video ends, or after the player's error message.
 */
public class VideoViewActivity extends baseActivity {
	
	public static final String INTENT_VIDEO_URL = "video_url";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		VideoView videoView = new VideoView(this);
		// Centred; VideoView keeps the video's aspect ratio inside the screen.
		setContentView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		
		videoView.setMediaController(new MediaController(this));
		// VideoView's own error dialog also ends in onCompletion when dismissed.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(INTENT_VIDEO_URL)));
		videoView.start();
	}
}
