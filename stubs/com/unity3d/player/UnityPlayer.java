// Stand-in for the Unity engine's UnityPlayer, which the game ships and which is not served here.
// It holds only what the plug-in calls: the running game's activity, and a message to a GameObject,
// logged under the tag "Unity" so that a run can see what the game would have received.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	/** The game's activity while the game runs, null when it does not. */
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.d("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
