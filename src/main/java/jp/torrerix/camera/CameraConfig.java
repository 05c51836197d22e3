package jp.torrerix.camera;

import android.hardware.Camera;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import jp.torrerix.util.L;

/**
 * The camera settings of the app: preview size, field of view, focus mode and the layout mode of
 * the camera surface. They load from key=value lines, such as the asset android_camera.conf.
 */
public class CameraConfig {
	private static CameraConfig currentConfig = new CameraConfig();

	public int width;
	public int height;
	public double fov;
	public String focusMode;
	protected String layoutMode = "fit";

	public static CameraConfig getCurrentConfig() {
		return currentConfig;
	}

	public int width() {
		return width;
	}

	public int height() {
		return height;
	}

	public double aspect() {
		return height == 0 ? 0 : (double)width / height;
	}

	public String layoutMode() {
		return layoutMode;
	}

	/**
	 * Reads key=value lines. A key that is absent keeps its value.
	 */
	public void loadExternalConfig(String externalConfigString) {
		for (String line : externalConfigString.split("\n")) {
			int eq = line.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String key = line.substring(0, eq).trim();
			String value = line.substring(eq + 1).trim();
			if (key.equals("width")) {
				width = Integer.parseInt(value);
			} else if (key.equals("height")) {
				height = Integer.parseInt(value);
			} else if (key.equals("fov")) {
				fov = Double.parseDouble(value);
			} else if (key.equals("focusMode")) {
				focusMode = value;
			} else if (key.equals("layoutMode")) {
				layoutMode = value;
			}
		}
	}

	public void loadExternalConfig(InputStream is) {
		try {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[4000];
			for (int readed; (readed = is.read(buffer)) != -1;) {
				text.write(buffer, 0, readed);
			}
			is.close();
			loadExternalConfig(text.toString("UTF-8"));
		} catch (Exception e) {
			L.e("CameraConfig: failed to read the config:", e);
		}
	}

	/**
	 * Moves the preview size to the default camera's supported size nearest to it, so that the
	 * preview buffers fit what the camera delivers.
	 */
	public void applyConfigToDefaultCamra() {
		Camera camera = null;
		try {
			camera = Camera.open();
			Camera.Size nearest = null;
			for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
				if (nearest == null || distance(size) < distance(nearest)) {
					nearest = size;
				}
			}
			if (nearest != null) {
				width = nearest.width;
				height = nearest.height;
			}
		} catch (Exception e) {
			L.e("CameraConfig: failed to open the default camera:", e);
		} finally {
			if (camera != null) {
				camera.release();
			}
		}
	}

	private int distance(Camera.Size size) {
		return Math.abs(size.width - width) + Math.abs(size.height - height);
	}

	public void applyConfig(Camera camera) {
		Camera.Parameters params = camera.getParameters();
		params.setPreviewSize(width, height);
		if (focusMode != null) {
			params.setFocusMode(focusMode);
		}
		camera.setParameters(params);
	}

	public void printConfig() {
		L.d("CameraConfig:", width, "x", height, "fov:", fov, "focusMode:", focusMode, "layoutMode:", layoutMode);
	}

	public boolean supportsCallbackBuffer() {
		return Build.VERSION.SDK_INT >= 8;
	}
}
