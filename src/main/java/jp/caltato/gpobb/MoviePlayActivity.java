/*
 * Plays one video clip stored inside a larger pack file on external storage, reading only the byte
 * range that MovieList gives for the clip name. onCreate builds a surface view, registers this
 * activity as every MediaPlayer listener and sets the data source. Preparation waits for
 * surfaceCreated, and onPrepared starts playback and marks the player ready. Completion finishes
 * the activity, and so does an error, because onError returns false. The player pauses when the
 * surface goes away and is released in onDestroy.
 */
package jp.caltato.gpobb;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.FileInputStream;

public class MoviePlayActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback
			
	{

		 public static final String TAG = "VIDEO_PLAYER";

		 /**
		  * Path of the pack file whose byte ranges hold the clips.
		  */
		 public static final String packFile = "/mnt/sdcard/AROP_JP_0611_03.apk";
		 MediaPlayer mediaPlayer;
		 SurfaceView surfaceView;
		 SurfaceHolder surfaceHolder;
		 int videoWidth = 0;
		 int videoHeight = 0;
		 /**
		  * Set once preparation is done, so that a recreated surface resumes with start() instead
		  * of calling prepare() a second time.
		  */
		 boolean readyToPlay = false;
		 Display currentDisplay;
		 MovieList movieList = new  MovieList(); 

		 
		 void setDataSource(String fname){
			 // info[0] is the clip's byte offset in the pack file and info[1] is its length; for
			 // example, offset 1000 and size 5000 make the player read bytes 1000 to 5999.
			 long[] info = movieList.getInfo(fname); 
			 Log.d(TAG, "offset=" + info[0] + "size=" + info[1]);
				
		    	try {
		    		  FileInputStream fs = new FileInputStream(packFile);
		    		 
		    		  try {
		    			  mediaPlayer.setDataSource(fs.getFD(), info[0], info[1]); 
		    		  } finally {
		    			  // The player does not need the stream after setDataSource returns, so
		    			  // the stream is closed here whether or not that call succeeded.
		    			  fs.close();
		    		  }
		    	}
		    	catch (Exception e) {
		    		// Failures are only logged and onCreate carries on; prepare() in
		    		// surfaceCreated then throws on the unset source and ends the activity.
		    		e.printStackTrace();
		    		Log.e(TAG, "ERROR: " + e);
		    	}	 
		 }
		 
		 @Override
		 public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

		    // create video view layout
		    surfaceView = new SurfaceView(this);
		    LinearLayout layout = new LinearLayout(this);
		    layout.addView(surfaceView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		    setContentView(layout);
		    
			surfaceHolder = surfaceView.getHolder();
			surfaceHolder.addCallback(this);
			// Older platform versions need this for video output, and later versions set it by
			// themselves.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

			// mediaPlayer setup
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnInfoListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnSeekCompleteListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			
			String filePath = "EX01_01.mp4";
			try
			{
			    setDataSource(filePath );
			}
			catch (Exception e)
			{
				Log.v(TAG, e.getMessage());
			    finish();
			}	
			currentDisplay = getWindowManager().getDefaultDisplay();	
		}
		
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
		{
		}


		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
			// Preparation waits until the surface exists because the player needs a display.
			// onPrepared then starts playback. A surface made again resumes the prepared player.
			mediaPlayer.setDisplay(holder);
			if (readyToPlay) {
				mediaPlayer.start();
				return;
			}
			try {
				mediaPlayer.prepare();
				
			} catch (Exception e) {
				finish();
			}
		}


		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			// Playback pauses with the surface; the player is released when the activity is destroyed.
			if(mediaPlayer.isPlaying())
			{
				mediaPlayer.pause();
			}
		}


		@Override
		protected void onDestroy()
		{
			super.onDestroy();
			// Frees the player's native resources, so mediaPlayer must not be used after this
			// point.
			mediaPlayer.release();
		}


		@Override
		public void onCompletion(MediaPlayer mp)
		{
			// Ends the activity when the clip finishes playing, and also after an error that
			// onError leaves unhandled.
			finish();
		}


		@Override
		public boolean onError(MediaPlayer mp, int whatError, int extra)
		{
			Log.v(TAG, "onError Called");
			if (whatError == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
			{
				Log.v(TAG, "Media Error, Server Died " + extra );
			}
			else if (whatError == MediaPlayer.MEDIA_ERROR_UNKNOWN )
			{			
				Log.v(TAG, "Media Error, Error Unknown " + extra );
			}	
			// Returning false reports the error as unhandled, so MediaPlayer then calls
			// onCompletion, which finishes the activity.
			return false;	
		}

		@Override
		public boolean onInfo(MediaPlayer mp, int whatInfo, int extra)
		{
		  if (whatInfo == MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING )
		  {
			 Log.v(TAG, "Media Info, Media Info Bad Interleaving " + extra );
		  }	
		  else if (whatInfo ==  MediaPlayer.MEDIA_INFO_NOT_SEEKABLE)
		  {
			Log.v(TAG, "Media Info, Media Info Not Seekable " + extra );
		  }
		  else if (whatInfo == MediaPlayer.MEDIA_INFO_UNKNOWN )
		  {
			 Log.v(TAG, "Media Info, Media Info Unknown " + extra ); 
		  }
		  else if (whatInfo == MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING)
		  {
			 Log.v(TAG, "MediaInfo, Media Info Video Track Lagging " + extra );  
		  }
		  else if (whatInfo == MediaPlayer.MEDIA_INFO_METADATA_UPDATE)
		  {
			  Log.v(TAG, "MediaInfo, Media Info Metadata Update " + extra );
      
		  }
		  // Info events are only logged, and returning false leaves them to default handling.
		  return false;
		}

		@Override
		public void onPrepared(MediaPlayer mp)
		{
			videoWidth = mp.getVideoWidth();
			videoHeight = mp.getVideoHeight();
			readyToPlay = true;

			// Starts playback at once; the video has a surface because surfaceCreated set the
			// display before it called prepare().
			mp.start();
		}

		@Override
		public void onSeekComplete(MediaPlayer mp)
		{
		}

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int arg1, int arg2)
		{
		}
	}
