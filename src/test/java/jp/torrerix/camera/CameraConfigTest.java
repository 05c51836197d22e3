/*
 * Checks CameraConfig's parsing of key=value lines and its snapping of the preview size to the
 * nearest supported one.
 */
package jp.torrerix.camera;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraConfigTest {

	@Test
	public void readsKeyValueLinesAndKeepsAbsentKeys() {
		CameraConfig config = new CameraConfig();
		// Height is 0 before anything loads, and aspect() then returns 0 instead of dividing by
		// zero.
		assertEquals(0, config.aspect(), 0);

		// The trailing \r and the spaces around = are trimmed, and 1280 / 720 gives the 16 / 9
		// checked below.
		config.loadExternalConfig("width=1280\r\nheight = 720\nfov=54.5\nfocusMode=macro\n");
		assertEquals(1280, config.width());
		assertEquals(720, config.height());
		assertEquals(54.5, config.fov, 0);
		assertEquals("macro", config.focusMode);
		assertEquals("fit", config.layoutMode());
		assertEquals(16.0 / 9, config.aspect(), 1e-9);

		config.loadExternalConfig("layoutMode=fill");
		assertEquals("fill", config.layoutMode());
		assertEquals(1280, config.width());
		assertEquals("macro", config.focusMode);
	}

	@Test
	public void unsupportedPreviewSizeMovesToNearestSupported() {
		// Robolectric's camera supports 320x240 and 640x480.
		CameraConfig config = new CameraConfig();
		config.loadExternalConfig("width=352\nheight=288");
		// 352x288 is 32 + 48 = 80 away from 320x240 but 288 + 192 = 480 away from 640x480, so
		// 320x240 wins.
		config.applyConfigToDefaultCamra();
		assertEquals(320, config.width);
		assertEquals(240, config.height);
	}
}
