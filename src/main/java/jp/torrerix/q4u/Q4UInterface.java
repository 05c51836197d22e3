/*
 * Connects a Unity activity, a native library and a CameraView. initialize finds the UnityPlayer
 * and its GLSurfaceView by reflection, puts a CameraView configured from the android_camera.conf
 * asset beneath the GL surface, and gives native code the configured size and field of view.
 * start() and stop() toggle a running flag that gates the camera, and each preview frame is sent
 * to jniCaptureCallback. The static methods ending in 2 use the latest instance on the UI thread
 * and need initialize to have run.
 */
package jp.torrerix.q4u;

import android.app.Activity;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.InputStream;
import java.lang.reflect.Field;

import jp.torrerix.camera.CameraConfig;
import jp.torrerix.camera.CameraView;
import jp.torrerix.util.L;

public class Q4UInterface {
	private static Q4UInterface sharedInstance;

	Activity activity;
	UnityPlayer unityPlayer;
	GLSurfaceView glView;
	CameraView cameraView;

	/**
	 * Set as soon as start() is accepted, before the delayed camera open; stop() clears it.
	 */
	boolean running;

	static {
		try {
			System.loadLibrary("Q4U");
		} catch (Exception e) {}
	}

	// Constructors

	public Q4UInterface() {
		// Each construction replaces the instance that the static helpers use.
		sharedInstance = this;
	}

	public void initialize(Activity _activity) {
		activity = _activity;
		unityPlayer = findUnityPlayer();
		if (unityPlayer == null) {
			L.e("Failed to find UnityPlayer in UnityPlayerActivity"); 
		} else {		
			glView = findGLView();
			if (glView == null) {
				L.e("Failed to find GLSurfaceView in UnityPlayer"); 
			} else {
				// Draws Unity's GL surface above the other surfaces in the window, so its
				// rendering covers the camera preview added below.
				glView.setZOrderMediaOverlay(true);
				glView.setZOrderOnTop(true);

				InputStream inputStream = null;
				try {
					inputStream = activity.getAssets().open("android_camera.conf");
				} catch (Exception e) {
					L.d("Failed to open android_camera.conf:" + e);
				}
				// inputStream stays null when the asset is missing, and CameraView then keeps its
				// current config.
				cameraView = new CameraView(activity, inputStream);

				unityPlayer.addView(cameraView);

				CameraConfig config = cameraView.getConfig();
				// The field of view is narrowed to float and passed as imageUnit.
				jniInitialize(config.width, config.height, (float)config.fov);	
			}
		}	
	}

	public void start() {
		// Repeated calls do nothing until stop() clears the flag, and nothing starts without a
		// camera view.
		if (running == false && cameraView != null) {
			running = true;

			// Each start installs a new callback that forwards every preview frame to native code.
			cameraView.setCaptureCallback(new CameraView.CaptureCallback() {
				@Override
			    public void onCaptureStart(int width, int height) {
					L.d("Q4UInterface capture started...");			
				}
				@Override
				    public void onCaptureFrame(byte[] frame) {
					jniCaptureCallback(frame);
				}
				@Override
				    public void onCaptureStop() {
					L.d("Q4UInterface capture stopped...");			
				}
			});
			L.d("Q4UInterface.start(0)");

			// new Handler() binds to the calling thread's Looper, so start() must run on a Looper
			// thread. start2 uses the UI thread. A stop() within the delay cancels the start.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (running) {
						cameraView.start();
						L.d("Q4UInterface.start(1)");
					}
				}
			}, 200);
		}
	}

	public void stop() {
		if (running) {
			// Cleared before stopping, so a delayed start that is still pending sees false and
			// skips opening the camera.
			running = false;
			cameraView.stop();
			L.d("Q4UInterface.stop()");			
		}
	}

	public void resume() {
	}

	/**
	 * Stops capture before telling native code about the pause.
	 */
	public void pause() {
		stop();
		jniOnPause();
	}

	public void setFocusMode(final String _focusMode) {
		// Delayed 30 ms on the calling thread's Looper; setFocusMode2 runs this on the UI thread.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (cameraView != null) {
					cameraView.setFocusMode(_focusMode);
				}
			}
		}, 30);
	}

	private boolean isCurrent() {
		return Thread.currentThread().equals(activity.getMainLooper().getThread());
	}

	public UnityPlayer findUnityPlayer() {
		if (activity != null) {
			// Scans only the fields declared by UnityPlayerActivity itself and returns the first
			// that holds a UnityPlayer. Unreadable fields are logged and skipped, and null means
			// nothing matched or no activity was set.
			for (Field fld : UnityPlayerActivity.class.getDeclaredFields()) {
				fld.setAccessible(true);
				Object value = null;
				try {
					value = fld.get(activity);
				} catch(Exception e) {
					L.e("fld.get error", e);
				}
				if (value instanceof UnityPlayer) {
					return (UnityPlayer) value;
				}
			}
			L.e("Q4UInterface.findUnityPlayer failed");
		}		
		return null;
	}

	public GLSurfaceView findGLView() {
		if (unityPlayer != null) {
			// Runs the same scan over UnityPlayer's own fields, returning the first GLSurfaceView.
			for (Field fld : UnityPlayer.class.getDeclaredFields()) {
				fld.setAccessible(true);
				Object value = null;
				try {
					value = fld.get(unityPlayer);
				} catch(Exception e) {
					L.e("fld.get error", e);
				}
				if (value instanceof GLSurfaceView) {
					return (GLSurfaceView) value;
				}
			}
			L.e("Q4UInterface.findGLView failed");
		}		
		return null;
	}

	// Native Functions

	public native void jniInitialize(int w, int h, float imageUnit);
	public native void jniCaptureCallback(byte[] frame);
	public native void jniOnPause();

	// StaticFunctions
	
	public static Q4UInterface getSharedInstance() {
		return sharedInstance;
	}

	public static void start2() {
		if (sharedInstance != null) {
			sharedInstance.activity.runOnUiThread(new Runnable() {		
				public void run() {
					// MainThread
					sharedInstance.start();
				}
			});
		}
	}	

	public static void stop2() {
		if (sharedInstance != null) {
			sharedInstance.activity.runOnUiThread(new Runnable() {		
				public void run() {
					// MainThread
					sharedInstance.stop();
				}
			});
		}
	}	

	public static void setFocusMode2(final String _focusMode) {
		if (sharedInstance != null) {
			sharedInstance.activity.runOnUiThread(new Runnable() {		
				public void run() {
					// MainThread
					sharedInstance.setFocusMode(_focusMode);
				}
			});
		}
	}

	public static byte[] loadStreamingAssset2(String fileName) {
		if (sharedInstance != null) {
			return sharedInstance.loadStreamingAsset(fileName);
		} else {
			return null;
		}
	}

	public byte[] loadStreamingAsset(String fileName) {
		AssetManager assetManager = activity.getAssets();

		// Starts empty, so an empty asset yields a zero-length array, while any failure yields
		// null.
		byte[] data = new byte[0];
		try {
			byte[] buffer = new byte[4000];

			InputStream is = assetManager.open(fileName);
			// Grows the result with a fresh copy on each read; for example, reads of 4000, 4000
			// and 1000 bytes give arrays of 4000, 8000 and 9000.
			for (int readed; (readed = is.read(buffer)) != -1;) {
				byte[] newdata = new byte[data.length + readed];
				System.arraycopy(data, 0, newdata, 0, data.length);
				System.arraycopy(buffer, 0, newdata,data.length, readed);
				data = newdata;				
			}			
			is.close();
		} catch (Exception e) {		
			L.e("loadStreamingAsset " + fileName + " failed", e);
			data = null;
		}
		return data;
	}	
}
