// Stands in for Unity's engine: the activity that hosts the Unity player. The engine itself is not
// rebuilt; this is only what lets the project's activities run.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty here, while Unity's own activity creates the player view.
 */
public class UnityPlayerActivity extends Activity {
}
