package com.elvirix.awesome.android.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.storage.ApkDownloadTask;

import de.zaldevex.telco.voip.api.groups.GroupListController;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.MyRequest;
import de.zaldevex.telco.voip.api.groups.UpdateGroupMemberCallback;
import de.zaldevex.telco.voip.api.groups.UpdateMyGroupCallback;

/**
 * Shows one request of the service as a dialog and finishes when it is answered. The extra
 * "request" selects it: 1 a join request to my group (groupId, requestId), 2 an invitation
 * (groupId), 3 a software update (softwareupdateUrl, softwareupdateVersion), 4 GPS off, 5 APN
 * settings, 6 activity reminder, 8 passcode (passcode, caller 1 LoginActivity or 2
 * ElvirixTabActivity; the right code unlocks the login data or opens the settings). Each answer
 * takes its notification id (21 to 26) off PTTService.messagesToShow.
 */
public class NotifyDialogsActivity extends Activity {
	private final String TAG = getClass().getSimpleName();

	private static NotifyDialogsActivity INSTANCE;
	private boolean isInForeground = false;
	private AlertDialog dialog;
	/** true once a button answered the dialog, so its dismissal does not count as cancel */
	private boolean answered;

	public static NotifyDialogsActivity getInstance() {
		return INSTANCE;
	}

	public boolean isInForeground() {
		return isInForeground;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		INSTANCE = this;
		showRequest(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		showRequest(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isInForeground = true;
	}

	@Override
	protected void onPause() {
		isInForeground = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		AlertDialog old = dialog;
		dialog = null;
		if (old != null) old.dismiss();
		if (INSTANCE == this) INSTANCE = null;
		super.onDestroy();
	}

	private void showRequest(final Intent intent) {
		if (dialog != null) {
			// the old dialog's dismissal must not finish this activity
			AlertDialog old = dialog;
			dialog = null;
			old.dismiss();
		}
		answered = false;
		final int request = intent.getIntExtra("request", 0);
		final PTTService service = PTTService.getInstance();
		final GroupListController groups = service == null ? null : service.getGroupListController();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (request) {
		case PTTService.GROUP_REQUEST_HANDLER: {
			final MyRequest req = groups == null ? null : groups.getMyRequest(intent.getLongExtra("requestId", 0));
			MyGroup group = groups == null ? null : groups.getMyGroup(intent.getIntExtra("groupId", 0));
			if (req == null || group == null) {
				done(21);
				return;
			}
			builder.setTitle(R.string.group_join_request_title)
				.setMessage(req.client.alias + " " + getString(R.string.group_join_request_message) + " " + group.group.getGroupName())
				.setPositiveButton(R.string.button_accept, (d, w) -> groups.acceptRequest(req, new Answer()))
				.setNegativeButton(R.string.button_deny, (d, w) -> groups.rejectRequest(req, new Answer()))
				.setNeutralButton(R.string.button_ignore, (d, w) -> groups.ignoreRequest(req));
			break;
		}
		case PTTService.GROUP_INVITE_HANDLER: {
			final int groupId = intent.getIntExtra("groupId", 0);
			MyGroup group = groups == null ? null : groups.getMyGroup(groupId);
			if (group == null) {
				done(22);
				return;
			}
			builder.setTitle(getString(R.string.group_invite_title) + ": " + group.group.getGroupName())
				.setMessage(R.string.group_invite_text)
				.setPositiveButton(R.string.button_accept, (d, w) -> groups.acceptGroupInvite(groupId, new Answer()))
				.setNegativeButton(R.string.button_deny, (d, w) -> groups.rejectGroupInvite(groupId, new Answer()));
			break;
		}
		case PTTService.UPDATE_HANDLER: {
			final String url = intent.getStringExtra("softwareupdateUrl");
			builder.setTitle(R.string.LOGIN_DIALOG_UPDATE_TITLE)
				.setMessage(getString(R.string.LOGIN_DIALOG_UPDATE_AVAILABLE) + " " + intent.getStringExtra("softwareupdateVersion"))
				.setPositiveButton(R.string.LOGIN_DIALOG_UPDATE_OPEN, (d, w) -> {
					if (url != null && service != null)
						new ApkDownloadTask(getApplicationContext(), PTTService.packageName)
							.executeOnExecutor(service.getExecutorService(), url);
				})
				.setNegativeButton(R.string.button_cancel, null);
			break;
		}
		case PTTService.GPS_REMINDER_HANDLER:
			builder.setMessage(R.string.gps_disabled_warning)
				.setPositiveButton(R.string.button_ok, (d, w) -> open(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
				.setNegativeButton(R.string.button_cancel, null);
			break;
		case PTTService.APN_DIALOG_HANDLER:
			builder.setTitle(R.string.prefs_title_apn_dialog)
				.setMessage(R.string.apn_dialog_settings)
				.setPositiveButton(R.string.button_ok, (d, w) -> open(Settings.ACTION_APN_SETTINGS))
				.setNegativeButton(R.string.button_cancel, null);
			break;
		case PTTService.ACTIVITY_REMINDER_HANDLER: {
			final boolean loneWorkerWarning = PTTService.loneWorkerActive;
			builder.setTitle(R.string.notification_inactivity_title)
				.setIcon(R.drawable.ic_branded_sos)
				.setMessage(getString(loneWorkerWarning ? R.string.notification_lone_worker_warning : R.string.notification_inactivity_warning, String.valueOf(1)))
				.setNeutralButton(R.string.button_ok, (d, w) -> {
					// Only a lone worker warning restarts the inactivity timer when confirmed.
					if (loneWorkerWarning && service != null)
						service.scheduleInactivityTimer(true, true);
				});
			break;
		}
		case PTTService.PASSCODE_HANDLER: {
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			builder.setTitle(R.string.passcode_required_title)
				.setMessage(R.string.passcode_required)
				.setView(input)
				.setPositiveButton(R.string.button_verify, (d, w) -> checkPasscode(intent, input.getText().toString()))
				.setNegativeButton(R.string.button_cancel, null);
			break;
		}
		default:
			Log.w(TAG, "unknown request " + request);
			finish();
			return;
		}
		dialog = builder.create();
		dialog.setOnDismissListener(d -> {
			if (d != dialog) return;
			if (!answered && request == PTTService.PASSCODE_HANDLER)
				setResult(RESULT_CANCELED, new Intent());
			done(20 + request);
		});
		dialog.show();
	}

	private void checkPasscode(Intent intent, String code) {
		String passcode = intent.getStringExtra("passcode");
		if (passcode == null || !passcode.equals(code)) {
			Toast.makeText(this, R.string.passcode_required_error, Toast.LENGTH_SHORT).show();
			// asks again
			showRequest(intent);
			return;
		}
		answered = true;
		setResult(RESULT_OK, new Intent());
		if (intent.getIntExtra("caller", 0) == 1 && LoginActivity.getInstance() != null)
			LoginActivity.getInstance().updateLoginData(false);
		else if (intent.getIntExtra("caller", 0) == 2 && ElvirixTabActivity.getInstance() != null)
			ElvirixTabActivity.getInstance().openSettings();
	}

	private void open(String action) {
		try {
			startActivity(new Intent(action));
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "no settings screen for " + action);
		}
	}

	/**
	 * Takes the answered notification off the service's queue and finishes. After a join request
	 * the tab activity shows the next stored one, if any.
	 */
	private void done(int notification) {
		int index = PTTService.messagesToShow.indexOf(notification);
		if (index >= 0)
			PTTService.messagesToShow.remove(index);
		finish();
		if (notification == 21 && ElvirixTabActivity.getInstance() != null)
			ElvirixTabActivity.getInstance().showStoredGroupRequests();
	}

	/**
	 * Reports a failed answer to a join request or an invitation; 0 is success.
	 */
	private class Answer implements UpdateGroupMemberCallback, UpdateMyGroupCallback {
		@Override
		public void onUpdateGroupMemberResponse(int result) {
			if (result != 0) failed();
		}

		@Override
		public void onUpdateMyGroupResponse(int result) {
			if (result != 0) failed();
		}

		@Override
		public void onRequestFailed(int requestId, int errorCode, String details) {
			failed();
		}

		private void failed() {
			new Handler(Looper.getMainLooper()).post(() ->
				Toast.makeText(getApplicationContext(), R.string.group_request_failed, Toast.LENGTH_SHORT).show());
		}
	}
}
