/*
 * Creates and initializes a Q4UInterface once the Unity player activity is set up, and pauses it
 * together with the activity.
 */
package jp.torrerix.q4u;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class Q4UActivity extends UnityPlayerActivity {	
	private Q4UInterface q4uInterface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		q4uInterface = new Q4UInterface();
		// Runs after super.onCreate, so the player field that is found by reflection is already
		// set.
		q4uInterface.initialize(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		q4uInterface.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		q4uInterface.resume();
	}
}
