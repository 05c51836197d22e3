/*
 * Drives camera capture through Q4UInterface's static entry points against a launched UPActivity.
 * It covers opening and closing the camera, frame callbacks and buffer reuse, pausing, focus-mode
 * changes, surface placement for each layout mode and streaming-asset loading. Requests are posted
 * to the main looper, so the tests idle it before checking the camera they read from the
 * CameraView's field.
 */
package jp.torrerix.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.caltato.gpobb.UPActivity;
import jp.torrerix.q4u.Q4UInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
	private ActivityController<UPActivity> controller;

	/**
	 * Builds and resumes UPActivity, keeping the controller for later lifecycle steps, and returns
	 * the UnityPlayer's top child, the CameraView.
	 */
	private CameraView launch() {
		controller = Robolectric.buildActivity(UPActivity.class).setup();
		ViewGroup player = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		return (CameraView) player.getChildAt(player.getChildCount() - 1);
	}

	private static void idle(long msec) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(msec));
	}

	private static List<String> logs() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void start2CapturesFramesUntilStop2() {
		CameraView view = launch();
		Q4UInterface.start2();
		// start2 opens nothing at once; the open runs only when the main looper is idled.
		assertNull(view.camera);
		idle(200);

		Camera camera = view.camera;
		ShadowCamera shadow = shadowOf(camera);
		assertTrue(shadow.isPreviewing());
		assertEquals(640, camera.getParameters().getPreviewSize().width);
		assertEquals(480, camera.getParameters().getPreviewSize().height);
		assertEquals("auto", camera.getParameters().getFocusMode());
		// Two buffers are queued when the camera opens, for the preview callback to fill.
		assertEquals(2, shadow.getAddedCallbackBuffers().size());
		assertTrue(logs().contains("Q4UInterface capture started..."));

		// A second start2 while capturing keeps the camera that is already open.
		Q4UInterface.start2();
		idle(200);
		assertSame(camera, view.camera);

		byte[] frame = shadow.getAddedCallbackBuffers().get(0);
		shadow.invokePreviewCallback(frame);
		// 614400 equals 640 x 480 x 2; index 1 is the line after jniInitialize.
		assertEquals("jniCaptureCallback 614400", ShadowLog.getLogsForTag("Q4U").get(1).msg);
		assertEquals(3, shadow.getAddedCallbackBuffers().size());
		// After each frame, the same array goes back into the camera's buffer queue for reuse.
		assertSame(frame, shadow.getAddedCallbackBuffers().get(2));

		Q4UInterface.stop2();
		// stop2 acts at once: the preview stops, the camera is released and the field is cleared.
		assertFalse(shadow.isPreviewing());
		assertTrue(shadow.isReleased());
		assertNull(view.camera);
		assertTrue(logs().contains("Q4UInterface capture stopped..."));

		// A stop issued before the pending open runs must leave the camera closed after idling.
		Q4UInterface.start2();
		Q4UInterface.stop2();
		idle(200);
		assertNull(view.camera);
	}

	@Test
	public void startAndFocusModeDoNothingWhenInitializeFindsNoPlayer() {
		// A plain Activity has no UnityPlayer field, so initialize logs a failure, and the calls
		// after it must do nothing without throwing.
		new Q4UInterface().initialize(Robolectric.setupActivity(Activity.class));
		Q4UInterface.start2();
		Q4UInterface.setFocusMode2("macro");
		idle(200);
		assertTrue(logs().contains("Failed to find UnityPlayer in UnityPlayerActivity"));
	}

	@Test
	public void pauseStopsCaptureThenTellsNativeSide() {
		CameraView view = launch();
		Q4UInterface.start2();
		idle(200);
		Camera camera = view.camera;

		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
		List<String> logs = logs();
		// Capture must stop before the native side hears of the pause.
		assertTrue(logs.indexOf("Q4UInterface capture stopped...") < logs.indexOf("jniOnPause"));
		// This check is needed because indexOf returns -1 for a missing line, which would let the
		// ordering check above pass.
		assertTrue(logs.indexOf("Q4UInterface capture stopped...") >= 0);
	}

	@Test
	public void focusModeIsKeptWithoutCameraAndSetOnOpenCamera() {
		CameraView view = launch();
		Q4UInterface.setFocusMode2("macro");
		// With no camera open, the mode is only stored in the shared config, and the next open
		// applies it.
		idle(30);
		assertEquals("macro", CameraConfig.getCurrentConfig().focusMode);

		Q4UInterface.start2();
		idle(200);
		assertEquals("macro", view.camera.getParameters().getFocusMode());

		Q4UInterface.setFocusMode2("infinity");
		idle(30);
		// With the camera open, the mode reaches both its parameters and the shared config.
		assertEquals("infinity", view.camera.getParameters().getFocusMode());
		assertEquals("infinity", CameraConfig.getCurrentConfig().focusMode);
	}

	private static void assertSurface(CameraView view, String config, int left, int top, int width, int height) {
		if (config != null) {
			view.loadExternalConfig(config);
		}
		// Laying out at zero size first forces a size change, so the surface is placed again even
		// when the final size repeats.
		view.layout(0, 0, 0, 0);
		view.layout(0, 0, 1080, 1920);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getSufraceView().getLayoutParams();
		assertArrayEquals(new int[]{left, top, width, height},
				new int[]{params.leftMargin, params.topMargin, params.width, params.height});
	}

	@Test
	public void surfaceIsPlacedByLayoutMode() {
		CameraView view = launch();
		assertTrue(view.getSufraceView() != null);
		// The default fit at 640x480 in 1080x1920 scales by min(1080/640, 1920/480) = 1.6875 to
		// 1080x810, centred at top (1920 - 810) / 2 = 555.
		assertSurface(view, null, 0, 555, 1080, 810);
		// Upper-case FILL scales by the larger factor, 4, to 2560x1920, centred at left (1080 -
		// 2560) / 2 = -740.
		assertSurface(view, "layoutMode=FILL", -740, 0, 2560, 1920);
		// noscale keeps 640x480, centred at (1080 - 640) / 2 = 220 and (1920 - 480) / 2 = 720.
		assertSurface(view, "layoutMode=noscale", 220, 720, 640, 480);
		// "." gives a 1x1 surface at the origin, while stretch gives the same placement as fit.
		assertSurface(view, "layoutMode=.", 0, 0, 1, 1);
		assertSurface(view, "layoutMode=stretch", 0, 555, 1080, 810);
	}

	@Test
	public void loadStreamingAssetGivesBytesOrNull() throws Exception {
		launch();
		// The bytes must match the asset file in the source tree exactly, and a missing asset
		// gives null.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/android_camera.conf")),
				Q4UInterface.loadStreamingAssset2("android_camera.conf"));
		assertNull(Q4UInterface.loadStreamingAssset2("missing.bin"));

		// Clearing the shared instance by reflection makes the asset lookup return null.
		Field shared = Q4UInterface.class.getDeclaredField("sharedInstance");
		shared.setAccessible(true);
		shared.set(null, null);
		assertNull(Q4UInterface.loadStreamingAssset2("android_camera.conf"));
	}
}
