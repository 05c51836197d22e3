/*
 * Launches UPActivity under Robolectric and checks three things. It must put a CameraView over the
 * UnityPlayer. It must load the shipped camera config and report it to the native side. And
 * getPackageCodePath must switch to the OBB file only when external storage is mounted and that
 * file exists.
 */
package jp.caltato.gpobb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.io.File;

import jp.torrerix.camera.CameraConfig;
import jp.torrerix.camera.CameraView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UPActivityTest {

	@Test
	public void launchShowsCameraViewWithShippedConfig() {
		UPActivity activity = Robolectric.setupActivity(UPActivity.class);

		ViewGroup content = activity.findViewById(android.R.id.content);
		UnityPlayer player = (UnityPlayer) content.getChildAt(0);
		// The CameraView is the UnityPlayer's last child, so it is drawn above the GL view added
		// first.
		assertTrue(player.getChildAt(player.getChildCount() - 1) instanceof CameraView);

		CameraConfig config = CameraConfig.getCurrentConfig();
		assertEquals(640, config.width);
		assertEquals(480, config.height);
		assertEquals(60.0, config.fov, 0);
		assertEquals("auto", config.focusMode);
		assertEquals("fit", config.layoutMode());
		// The first native call logged under the Q4U tag carries the width, height and fov of that
		// config.
		assertEquals("jniInitialize 640 480 60", ShadowLog.getLogsForTag("Q4U").get(0).msg);
	}

	@Test
	public void packageCodePathIsObbFileWhenMountedAndPresent() throws Exception {
		UPActivity activity = Robolectric.setupActivity(UPActivity.class);
		String codePath = activity.getPackageResourcePath();
		File obb = new File(Environment.getExternalStorageDirectory(),
				"Android/obb/jp.caltato.gpobb/main.1.jp.caltato.gpobb.obb");

		// Not mounted, then mounted without the OBB file: the app's own code path.
		assertEquals(codePath, activity.getPackageCodePath());
		// Mounting alone is not enough: the path stays the app's own until the OBB file is
		// created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(codePath, activity.getPackageCodePath());

		obb.getParentFile().mkdirs();
		obb.createNewFile();
		assertEquals(obb.getPath(), activity.getPackageCodePath());
	}
}
