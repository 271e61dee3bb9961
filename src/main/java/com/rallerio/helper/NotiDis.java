/*
 * Deletes the data file named by the delete intent's actionId extra and logs the id, which reads 0
 * when absent.
 */
package com.rallerio.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives a notification's delete intent, made by Notifer.CreateOnDismissedIntent, and drops the
 * data kept under its actionId, so that the game does not act on a dismissed notification.
 */
public class NotiDis extends BroadcastReceiver {

	private static final String TAG = "NotiDis";

	@Override
	public void onReceive(Context context, Intent intent) {
		String actionId = intent.getStringExtra("actionId");
		// A null or empty actionId names no file, so nothing is deleted, but the log line is still
		// written.
		if (actionId != null && actionId.length() > 0) {
			Utils.DeleteFile(context, actionId);
		}
		Log.d(TAG, "onDismiss " + intent.getIntExtra("id", 0) + " " + actionId + " Success");
	}
}
