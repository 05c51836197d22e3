/*
 * Stand-in for Unity's UnityPlayerActivity: Unity, the engine that loads this plug-in, can't be
 * had here. It only makes a UnityPlayer, keeps it in a field of its own and shows it, as
 * Q4UInterface looks for it there by reflection.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	protected UnityPlayer unityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		unityPlayer = new UnityPlayer(this);
		setContentView(unityPlayer);
	}
}
