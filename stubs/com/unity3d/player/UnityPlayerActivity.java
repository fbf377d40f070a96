/*
 * Stand-in for the Unity engine's player activity, which can't be had here:
 * a plain Activity, so that the project's activity runs without the engine.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Nothing is overridden here. Unity's class, by contrast, creates its player view in onCreate and
 * forwards lifecycle and input events to it.
 */
public class UnityPlayerActivity extends Activity {
}
