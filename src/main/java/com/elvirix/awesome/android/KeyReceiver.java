/*
 * Turns hard-key report broadcasts into the app's push-to-talk and SOS intents. It reads the key
 * code and report type extras, matches the two codes tagged below with report types 1 and 2, and
 * hands a new intent to the running service. Any other action, code or type is ignored.
 */
package com.elvirix.awesome.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class KeyReceiver extends BroadcastReceiver {

	private final String TAG = getClass().getSimpleName();

	/**
	 * Always true, so each forwarded key event is logged.
	 */
	private final boolean DEBUG = true;

	@Override
	public void onReceive(Context context, Intent intent) {

		// Calling equals on the constant means a null action simply fails the match.
		if ("com.samsung.android.knox.intent.action.HARD_KEY_REPORT"
				.equals(intent.getAction())) {

			// Both extras default to 0, so a missing extra matches no branch.
			int keyCode = intent.getIntExtra(
					"com.samsung.android.knox.intent.extra.KEY_CODE", 0);
			int keyReportType = intent.getIntExtra(
					"com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE", 0);

			// PTT button
			if (keyCode == 1015 && keyReportType == 1) {
				// PTT down
				Intent pttDown = new Intent("android.intent.action.PTT.down");
				// The service singleton must be running when a key arrives; the intent is passed
				// with true.
				PTTService.getInstance().sendIntent(pttDown, true);

				if (DEBUG) {
					Log.d(TAG, "received intent " + intent.getAction()
							+ " send " + pttDown);
				}

			} else if (keyCode == 1015 && keyReportType == 2) {
				// PTT up
				Intent pttUp = new Intent("android.intent.action.PTT.up");
				PTTService.getInstance().sendIntent(pttUp, true);

				if (DEBUG)
					Log.d(TAG,
							"received intent " + intent.getAction()
									+ " send pttUp");
				// SOS key code
			} else if (keyCode == 1079 && keyReportType == 1) {
				// SOS down
				Intent sosDown = new Intent("android.intent.action.SOSCALL.down");
				PTTService.getInstance().sendIntent(sosDown, true);

				if (DEBUG)
					Log.d(TAG,
							"received intent " + intent.getAction()
									+ " send sosDown");

			} else if (keyCode == 1079 && keyReportType == 2) {
				// SOS up
				Intent sosUp = new Intent("android.intent.action.SOSCALL.up");
				PTTService.getInstance().sendIntent(sosUp, true);

				if (DEBUG)
					Log.d(TAG,
							"received intent " + intent.getAction()
									+ " send sosUp");
			}

		}

	}

}
