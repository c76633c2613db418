/*
 * Plays the video whose URL comes in the "ARWebActivity.URL" intent extra, then closes when the
 * video or its container is tapped or when playback completes. Every exit goes through
 * finishWithSuccess, which pauses playback and returns result code 69 to the caller. Layout, menu
 * and view ids are resolved by name at runtime. Playback starts in onResume, so it also resumes
 * each time the activity returns to the foreground.
 */
package it.norrelin.ar_code;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.VideoView;

import com.androidquery.AQuery;

public class VideoPlayerActivity extends Activity implements OnCompletionListener {
	private int videoPlayerId;
	private int videoPlayerContainerId;
	private int activityVideoPlayerLayoutId;
	private int activityVideoPlayerMenuId;
	/**
	 * vv stays null until onCreate has found the view, which is why onResume and finishWithSuccess
	 * check it.
	 */
	private VideoView vv = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //hack per far sì che l'activity appaia senza titolo
        this.setTitle("");
        
        activityVideoPlayerLayoutId = this.getResources().getIdentifier("activity_video_player", "layout", this.getApplication().getPackageName());
        activityVideoPlayerMenuId = this.getResources().getIdentifier("activity_video_player", "menu", this.getApplication().getPackageName());
        videoPlayerId = this.getResources().getIdentifier("video_player", "id", this.getApplication().getPackageName());
        videoPlayerContainerId = this.getResources().getIdentifier("video_player_container", "id", this.getApplication().getPackageName());
        
        
        
        setContentView(activityVideoPlayerLayoutId);
        
        vv = (VideoView)findViewById(videoPlayerId);
        Intent i = getIntent();
        String url = i.getExtras().getString("ARWebActivity.URL");
        // A missing extra becomes an empty string, so Uri.parse is never given null.
        if (url == null) url = "";
         
        vv.setVideoURI(Uri.parse(url));
        System.out.println("VIDEOOOOO " + url);
        
        AQuery aq = new AQuery(this);
        // AQuery binds the click handler by method name, so videoClicked has to keep this exact
        // name and its public (View) signature, or the tap does nothing.
        aq.id(vv).clicked(this, "videoClicked");
        
        vv.setOnCompletionListener(this);
        
        View pv = findViewById(videoPlayerContainerId);
        // The container gets its own handler, so taps outside the video's area also close the
        // player.
        aq.id(pv).clicked(this,"videoContainerClicked");
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	if (vv != null) {
    		vv.start();
    	}
    }
    
    public void videoClicked(View v) {
        finishWithSuccess();
    }
    
    public void videoContainerClicked(View v) {
    	finishWithSuccess();
    }
    
    private void finishWithSuccess() {
    	if (vv != null) {
    		vv.pause();
    	}
    	// Every exit path reports the same result code, so the caller cannot tell a tap from the
    	// end of playback.
    	setResult(69);
    	finish();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(activityVideoPlayerMenuId, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

	@Override
	public void onCompletion(MediaPlayer arg0) {
		// Reaching the end of the video closes the player the same way a tap does.
		finishWithSuccess();
	}
    
}
