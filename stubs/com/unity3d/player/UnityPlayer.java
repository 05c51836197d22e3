/*
 * Stand-in for Unity's UnityPlayer: Unity can't be had here. It only holds the GLSurfaceView that
 * Unity renders into, in a field of its own, as Q4UInterface looks for it there by reflection.
 */
package com.unity3d.player;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	private GLSurfaceView glView;

	public UnityPlayer(Context context) {
		super(context);
		glView = new GLSurfaceView(context);
		addView(glView);
	}
}
