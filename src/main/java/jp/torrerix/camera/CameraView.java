/*
 * Hosts a camera preview surface in a RelativeLayout, places it by the configured layout mode, and
 * passes preview frames to a CaptureCallback. The constructors load optional external settings
 * into a CameraConfig and apply it to the default camera. A layout pass that changes the view to a
 * nonzero size runs updateSurfaceView, which gets a rectangle from updateFrame and then creates or
 * resizes the CameraSurfaceView. start() can open the camera only once that surface exists.
 */
package jp.torrerix.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import java.io.InputStream;

import jp.torrerix.util.L;

public class CameraView extends RelativeLayout implements Camera.PreviewCallback {
	/**
	 * Capture lifecycle: a start with the configured size, each raw preview frame, then a stop.
	 */
	public interface CaptureCallback {
		abstract void onCaptureStart(int width, int height);
		abstract void onCaptureFrame(byte[] frame);
		abstract void onCaptureStop();
	};

	protected CameraConfig cameraConfig = CameraConfig.getCurrentConfig();
	protected String externalConfigString;

	protected int backgroundColor;

	protected CameraSurfaceView surfaceView;
	protected Camera camera;
	protected CaptureCallback callback;

	protected SurfaceHolder holder;
	/**
	 * Surface placement as {left, top, width, height}, filled in by updateFrame.
	 */
	protected int[] surfaceRect;
	protected int[] layoutParam;

	public CameraView(Context context) { 
		this(context, 0);

		cameraConfig = CameraConfig.getCurrentConfig();		
		surfaceRect = new int[]{0,0,0,0};
		setBackgroundColor(Color.BLACK);
		cameraConfig.applyConfigToDefaultCamra();
	}

	public CameraView(Context context, int externalConfigId) {
		super(context);

		// An id of 0 reads no raw resource; any other id needs the context to be an Activity,
		// because of the cast below.
		if (externalConfigId != 0) {
			InputStream is = ((Activity)context).getResources().openRawResource(externalConfigId);
			if (is != null) {
				cameraConfig.loadExternalConfig(is);
			}
		}
		surfaceRect = new int[]{0,0,0,0};
		setBackgroundColor(Color.BLACK);
		cameraConfig.applyConfigToDefaultCamra();
	}

	public CameraView(Context context, InputStream is) {
		super(context);
		// A null stream leaves the config as it is.
		if (is != null) {
			cameraConfig.loadExternalConfig(is);
		}
		surfaceRect = new int[]{0,0,0,0};
		setBackgroundColor(Color.BLACK);
		cameraConfig.applyConfigToDefaultCamra();
	}
	
	public CameraConfig getConfig() {		
		return cameraConfig;
	}

	@Override
	public void setBackgroundColor(int color) {
		backgroundColor = color;
		super.setBackgroundColor(color);
	}

	public void loadExternalConfig(String externalConfigString) {
		if (cameraConfig == null) {
			cameraConfig = CameraConfig.getCurrentConfig();
		}
		cameraConfig.loadExternalConfig(externalConfigString);		
	}

	public int getCameraWidth() {
		return cameraConfig == null ? 0 : cameraConfig.width;
	}

	public int getCameraHeight() {
		return cameraConfig == null ? 0 : cameraConfig.height;
	}

	public void setCaptureCallback(CaptureCallback cb) {
		callback = cb;
	}

	private void updateSurfaceView() {
		RelativeLayout.LayoutParams layoutParam = getSurfaceLayoutParams();
		if (layoutParam != null) {
			if (surfaceView == null) {
				surfaceView = new CameraSurfaceView(getContext());
				addView(surfaceView, layoutParam);
				L.d("[CameraView]: SurfaceView created 1");
			} else {
				surfaceView.setLayoutParams(layoutParam);
				L.d("[CameraView]: SurfaceView updated 2");
			}
		}
	}

	/**
	 * Returns null while both sides are zero; otherwise it recomputes surfaceRect and turns it
	 * into a size plus left and top margins.
	 */
	private RelativeLayout.LayoutParams getSurfaceLayoutParams() {
		RelativeLayout.LayoutParams params = null;
		if (getWidth() > 0 || getHeight() > 0) {
			updateFrame(getWidth(), getHeight());
			params = new RelativeLayout.LayoutParams(surfaceRect[2], surfaceRect[3]);
			params.leftMargin = surfaceRect[0];
			params.topMargin = surfaceRect[1];
		}
		return params;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The first changed layout with both sides positive is what creates the surface.
		if (changed 
				&& getWidth() > 0
				&& getHeight() > 0) {
			updateSurfaceView();
		}
	}

	public void start() {
		// Needs a surface from an earlier layout and no open camera; if opening fails, the error
		// is logged and onCaptureStart is skipped.
		if (surfaceView != null && camera == null) {
			try {
				camera = Camera.open();
				surfaceView.SetPreviewCallback(this);	
				surfaceView.start(camera);
			} catch (Exception e) {
				L.e("Camera open error:", e);
				return;
			}

			if (callback != null) {
				callback.onCaptureStart(cameraConfig.width, cameraConfig.height);
			}
		}
	}

	public void stop() {
		if (camera != null) {
			// Errors are ignored and camera is cleared anyway, so start() can reopen it;
			// onCaptureStop fires only if a camera was open.
			try {
				surfaceView.stop();
				camera.release();
			} catch (Exception e) {}

			camera = null;

			if (callback != null) {
				callback.onCaptureStop();
			}
		}
	}

	public void setFocusMode(String focusMode) {
		L.d("Set Focus Mode:", focusMode);
		// The mode is recorded in the current config even without a camera; it is applied live
		// only when a camera is open, and failures are logged, not thrown.
		CameraConfig.getCurrentConfig().focusMode = focusMode;

		try {
			if (camera != null) {
				Camera.Parameters params = camera.getParameters();
				params.setFocusMode(focusMode);
				camera.setParameters(params);
			}
		} catch (Exception e) {
			L.d("CameraView.setFocusMode() error:", e);
		}
	}

	public CameraSurfaceView getSufraceView() {
		return surfaceView;
	}	

	protected void updateFrame(int viewW, int viewH) {
		if (cameraConfig != null) {	
			// Only four of the six slots reach surfaceRect. "fill" and "noscale" match ignoring
			// case, "." must match exactly, and anything else means aspect fit.
			int[] rect = new int[6];

			String mode = cameraConfig.layoutMode();
			if (mode.equalsIgnoreCase("fill")) {
				getAspectFillLayoutRect(rect);
			} else if (mode.equalsIgnoreCase("noscale")) {
				getNoScaleLayoutRect(rect);
			} else if (mode.equals(".")) {
				getDotLayoutRect(rect);
			} else {
				getAspectFitLayoutRect(rect);
			}

			surfaceRect[0] = rect[0];
			surfaceRect[1] = rect[1];
			surfaceRect[2] = rect[2];
			surfaceRect[3] = rect[3];
		}
	}

	protected void getAspectFitLayoutRect(int[] rect) {
		if (cameraConfig != null) {	
			// aspect() is used as width over height; a ratio of zero or less gives an empty
			// rectangle.
			double aspectRatio = cameraConfig.aspect();

			if (aspectRatio <= 0) {
				rect[0] = 0;
				rect[1] = 0;
				rect[2] = 0;
				rect[3] = 0;
				return;
			}

			int viewW = getWidth();
			int viewH = getHeight();
			int cameraW = viewW;
			int cameraH = viewH;

			// Finds the largest rectangle of that ratio inside the view. A 1000x600 view at 4/3
			// gives fitW 800, which fits, so the result is (100,0) 800x600. A 600x1000 view gives
			// fitW 1333, which is too wide, so the height becomes round(600/1.333)=450 and the
			// result is (0,275) 600x450.
			int fitW = (int)Math.round(cameraH * aspectRatio);
			if (fitW > cameraW) {
				double fitH = Math.round(cameraW * 1.0 / aspectRatio);
				fitW = cameraW;
				cameraH = (int)fitH;
			} else {
				cameraH = viewH;
			}
			cameraW = fitW;

			rect[0] = (int)Math.round((viewW - cameraW) * 0.5);
			rect[1] = (int)Math.round((viewH - cameraH) * 0.5);
			rect[2] = cameraW;
			rect[3] = cameraH;

			L.d("CameraView[FIT]:", rect[0], ",", rect[1], " (", rect[2], "x", rect[3], ")");
		}
	}

	protected void getAspectFillLayoutRect(int[] rect) {
		if (cameraConfig != null) {	
			double aspectRatio = cameraConfig.aspect();

			if (aspectRatio <= 0) {
				rect[0] = 0;
				rect[1] = 0;
				rect[2] = 0;
				rect[3] = 0;
				return;
			}

			int viewW = getWidth();
			int viewH = getHeight();
			int cameraW = viewW;
			int cameraH = viewH;

			// Covers the whole view, letting one side overflow. A 1000x600 view at 4/3 gives fitW
			// 800, which is too narrow, so the width becomes 1000 and the height 750, giving
			// (0,-75) 1000x750.
			int fitW = (int)Math.round(cameraH * aspectRatio);
			if (fitW < cameraW) {
				double fitH = Math.round(cameraW * 1.0 / aspectRatio);
				fitW = cameraW;
				cameraH = (int)fitH;
			} else {
				cameraH = viewH;
			}
			cameraW = fitW;

			rect[0] = (int)Math.round((viewW - cameraW) * 0.5);
			rect[1] = (int)Math.round((viewH - cameraH) * 0.5);
			rect[2] = cameraW;
			rect[3] = cameraH;

			L.d("CameraView[FILL]:", rect[0], ",", rect[1], " (", rect[2], "x", rect[3], ")");
		}
	}

	protected void getDotLayoutRect(int[] rect) {
		if (cameraConfig != null) {	
			// Makes a single-pixel surface at the top-left corner.
			rect[0] = 0;
			rect[1] = 0;
			rect[2] = 1;
			rect[3] = 1;
			L.d("CameraView[DOT]:", rect[0], ",", rect[1], " (", rect[2], "x", rect[3], ")");
		}
	}

	protected void getDotLayoutRect(int[] rect, int w, int h) {
		if (cameraConfig != null) {	
			rect[0] = 0;
			rect[1] = 0;
			rect[2] = w;
			rect[3] = h;
			L.d("CameraView[DOT2]:", rect[0], ",", rect[1], " (", rect[2], "x", rect[3], ")");
		}
	}

	protected void getNoScaleLayoutRect(int[] rect) {
		if (cameraConfig != null) {	
			int vw = getWidth();
			int vh = getHeight();
			int cameraH = cameraConfig.height();
			int cameraW = cameraConfig.width();

			// Centers the camera's own size without scaling; a 1280x720 camera in a 1000x600 view
			// gives offsets (-140,-60).
			rect[0] = (int)Math.round((vw - cameraW) * 0.5);
			rect[1] = (int)Math.round((vh - cameraH) * 0.5);
			rect[2] = cameraW;
			rect[3] = cameraH;
			L.d("CameraView[NOSCALE]:", rect[0], ",", rect[1], " (", rect[2], "x", rect[3], ")");
		}
	}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {		
		// Frames are dropped while no callback is set.
		if (callback != null) {
			callback.onCaptureFrame(data);			
		}
	}
}
