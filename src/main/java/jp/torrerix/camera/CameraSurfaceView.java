/*
 * A camera preview view: start() applies the current CameraConfig to a given Camera, draws its
 * preview on this view's surface and registers this view as the preview callback. onPreviewFrame
 * passes each frame to the callback set with SetPreviewCallback. When the config supports callback
 * buffers, it then gives the buffer back to the camera for reuse. stop() halts the preview and
 * clears the camera and the callback, so a later start() needs the callback set again.
 */
package jp.torrerix.camera;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import jp.torrerix.util.L;

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    
    private Camera cameraDevice;
    private PreviewBuffer previewBuffer;
    private boolean running;
    private Camera.PreviewCallback callback;
    private CameraConfig config;
    
	public CameraSurfaceView(Context context) {
		super(context);
        getHolder().addCallback(this);
        getHolder().setFormat(PixelFormat.OPAQUE);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setZOrderMediaOverlay(false);
        setZOrderOnTop(false);
	}

	private Camera.AutoFocusCallback focusCallbackListener = new Camera.AutoFocusCallback(){

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			 // dont care.
		}};
	

	public void SetPreviewCallback(Camera.PreviewCallback cb){
		callback = cb;
	}
	public boolean isRunning(){
		return running;
	}
	/**
	 * Returns false without touching the camera when it is already running or given null. Failures
	 * in setPreviewDisplay or startPreview are only logged, and the method still returns true.
	 */
	public boolean start(Camera camera) {
		if (!running && camera != null){
			running = true;
			
			config = CameraConfig.getCurrentConfig();
			config.applyConfig(camera);
			config.printConfig();
			
			cameraDevice = camera;
			try {
				cameraDevice.setPreviewDisplay(getHolder());
			} catch (Exception e){
				L.e("ERROR in setPreviewDisplay:", e);
			}
			try {
				cameraDevice.startPreview();
			} catch (Exception e){
				L.e("ERROR in startPreview:", e);
			}
			if ( config.supportsCallbackBuffer() ){
				L.d(">>>>>>>>>>> CameraView#start(2.2)"); 
				cameraDevice.setPreviewCallbackWithBuffer(this);
				// Two buffers of width*height*2 bytes each, so 640x480 gives 614400 bytes per
				// buffer. Both are queued below, so the camera has one to fill while the other is
				// being handled.
				previewBuffer = new PreviewBuffer(config.width, config.height, 2, 2);
				for (int i = 0, len = previewBuffer.bufferNum(); i < len; i++){
					cameraDevice.addCallbackBuffer(previewBuffer.nextBuffer());
				}
			} else {
				L.d(">>>>>>>>>>> CameraView#start(2.1)"); 
				cameraDevice.setPreviewCallback(this);
			}
			
			
			
			return true;
		}
		return false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if ( callback != null ){
			callback.onPreviewFrame(data, camera);
		}
		if ( config.supportsCallbackBuffer() ) {
			// In buffer mode the camera fills only buffers it has been given, so each frame's
			// array goes back after the callback, and the callback must not keep it.
			camera.addCallbackBuffer(data);
		}
	}

	public boolean stop(){
		if (running && cameraDevice != null){
			cameraDevice.stopPreview();
			running = false;
			callback = null;
			cameraDevice = null;
			return true;
		}
		return false;
	}

	public void autoFocus()
	{
		 try {
			cameraDevice.autoFocus(focusCallbackListener);
		 } catch (Exception e){}
		// errors are ignored
	}
	
	
	
	
	/**
	 * Fixed pool of byte arrays of equal size, handed out in round-robin order.
	 */
	class PreviewBuffer {
		
		PreviewBuffer(int w, int h, int dep, int bufferCount){
			int imageSize = w * h * dep;
			buffers = new byte[bufferCount][imageSize];
		}
		
		byte[][] buffers;
		int bufferIndex = -1;
		
		byte[] nextBuffer(){
			// The increment happens before the modulo, so starting from -1 with two buffers the
			// index runs 0, 1, 0, 1.
			bufferIndex = ++ bufferIndex % buffers.length;
			return buffers[bufferIndex];
		}

		int bufferNum(){
			return buffers.length;
		}
	}


	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		L.d("CameraSurfaceView.onSurfaceCreated");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		L.d("CameraSurfaceView.onSurfaceChanged: " + width + "x" + height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		L.d("CameraSurfaceView.onSurfaceDestroyed");
	}
}
