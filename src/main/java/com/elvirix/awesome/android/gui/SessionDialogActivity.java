/*
 * Shows one push-to-talk group session as a dialog. While the session rings, it repeats a tone and
 * offers accept or deny. Once active, it offers a talk button, a stop button and, where the
 * session allows it, a remote SOS call toggle. onCreateService takes the current session from the
 * service, wires the buttons and registers for session callbacks. Each callback calls updateUI,
 * which queues a throttled TimerTask that redraws the views on the UI thread under sessionLock.
 * Talk-button presses post startSessionCall or stopSessionCall to the service. stopSession leaves
 * the session, clears it from the service, marks the dialog removed and finishes.
 */
package com.elvirix.awesome.android.gui;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.PTTService;

import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.api.calls.SessionControllerListener;
import de.zaldevex.telco.voip.protocol.PTTClientType;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class SessionDialogActivity extends PTTServiceActivity implements
		SessionControllerListener {
	/**
	 * Uses the runtime class's simple name, so a subclass logs under its own name.
	 */
	private final String TAG = this.getClass().getSimpleName();
	private SessionController session = null;
	private TextView stateLabel = null;
	private TextView memberList = null;
	private Button pttButton = null;
	private Button hangupButton = null;
	private Button inviteButton = null;
	private ImageButton remoteCallButton = null;
	/**
	 * Holds the originator's alias, or the target string when there is no originator. In the
	 * ringing state it is shown in front of the ring text.
	 */
	private String userName = "";
	private Resources res = null;
	/**
	 * Gates only some logging; a few Log.d and Log.e calls below are not checked against it.
	 */
	private Boolean debug = false;
	/**
	 * Nothing in this class reassigns it, so stopSessionCall requests -1, which Android treats as
	 * SCREEN_ORIENTATION_UNSPECIFIED.
	 */
	private int savedOrientation = -1;
	private int reqOrientation = -1;
	/**
	 * Runs the repeating ring tone. onStop cancels it and sets it to null, and updateUI builds a
	 * new one, because a cancelled Timer accepts no more tasks.
	 */
	private Timer timer = new Timer("sessionDTimer");
	/**
	 * A non-null value means the ring tone is currently scheduled. updateUI checks it so the tone
	 * is not scheduled twice.
	 */
	protected TimerTask signalTimer;
	/**
	 * Guards reading the session during a UI pass and its teardown in stopSession, so a redraw
	 * never sees a half-cleared session.
	 */
	private final Object sessionLock = new Object();

	private static final long UPDATE_INTERVAL = 100;
	private Timer updateTimer = null;
	/**
	 * Earliest time at which scheduleUpdate will queue another UI pass.
	 */
	private long nextUpdateTime;

	/**
	 * Volatile because stopSession may set it on any thread while the UI-thread redraw reads it.
	 */
	private volatile boolean removed = false;

	private boolean isInForeground = false;

	private int reqRotation = -1;

	/**
	 * Tracks the talk press separately from View.isPressed, because actionSend consumes touch
	 * events and so the Button never updates its own pressed state.
	 */
	private boolean buttonIsPressed = false;

	/**
	 * Holds the most recently constructed instance. It is never cleared, so it may point at a
	 * finished activity.
	 */
	private static SessionDialogActivity INSTANCE;

	public SessionDialogActivity() {
		super();
		INSTANCE = this;
	}

	/**
	 * Moves the task back when hidden_interface is set, picks the layout for the device and sets
	 * the default title. onCreateService relies on both layouts having the same view ids.
	 */
	@Override
	public void onCreateNoService() {
		// Hide the interface if the client is configured to do so
		if (PTTService.getInstance() != null) {
			if (PTTService.getInstance().getClient()
					.getBoolProperty("hidden_interface", false)) {
				this.moveToBackground();
			}
		}
		if (debug) {
			Log.i(TAG, "OnCreateNoService");
		}
		res = this.getResources();
		if (!PTTService.deviceTE320) {
			this.setContentView(R.layout.session_dialog);
		} else {
			this.setContentView(R.layout.session_dialog_te320);
		}
		this.setTitle(res.getString(R.string.session_dialog_title));
	}

	/**
	 * Keeps the screen on when the client's screen.active property is true. It also stops a touch
	 * outside the window from closing the dialog, so closing goes through the buttons or the back
	 * key.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (PTTService.getInstance() != null) {
			if (PTTService.getInstance().getClient() != null) {
				if (PTTService.getInstance().getClient()
						.getBoolProperty("screen.active", false)) {
					this.getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		}
		this.setFinishOnTouchOutside(false);
	}

	/**
	 * Marks the activity as in the foreground, then hides it again straight away if
	 * hidden_interface is set, so isInForeground is false in that case.
	 */
	@Override
	public void onResume() {
		super.onResume();
		isInForeground = true;
		// Hide the interface if the client is configured to do so
		if (PTTService.getInstance() != null) {
			if (PTTService.getInstance().getClient()
					.getBoolProperty("hidden_interface", false)) {
				this.moveToBackground();
			}
		}
	}

	/**
	 * Passing true moves the whole task back even when this activity is not the task root.
	 */
	public void moveToBackground() {
		moveTaskToBack(true);
		isInForeground = false;
	}

	@Override
	public void onCreateService() {

		// Hide the interface if the client is configured to do so
		if (this.getService() != null) {
			if (this.getService().getClient()
					.getBoolProperty("hidden_interface", false)) {
				moveTaskToBack(true);
			}
		}

		if (debug) {
			Log.i(TAG, "OnCreateService");
		}
		// Before taking the session, clears the calling state in the tab activity and stops any
		// running call.
		if (ElvirixTabActivity.getInstance() != null) {
			ElvirixTabActivity.getInstance().showCallingState(false);
		}
		if (PTTService.getInstance() != null) {
			PTTService.getInstance().stopCall(true);
		}
		if (debug) {

			Log.i(TAG, "Session: started SessionDialog");
		}
		// Prefers the bound service and falls back to the static service instance.
		if (this.getService() != null) {
			this.session = this.getService().getCurrentSession();
		} else {
			if (PTTService.getInstance() != null) {
				this.session = PTTService.getInstance().getCurrentSession();

			}
		}

		// With no session, stopSession has nothing to leave; it only marks the dialog removed and
		// finishes.
		if (session == null) {
			Log.w(TAG, "Session is null, closing session dialog");
			stopSession();
			return;
		}

		// An empty or null topic keeps the default title set in onCreateNoService.
		if (this.session.getTopic() != null
				&& this.session.getTopic().length() > 0) {
			this.setTitle(this.session.getTopic());
		}

		stateLabel = (TextView) findViewById(R.id.session_text);
		memberList = (TextView) findViewById(R.id.session_members);
		if(!PTTService.deviceTE320){
			memberList.setMovementMethod(new ScrollingMovementMethod());
		}
		pttButton = (Button) findViewById(R.id.session_call);
		// Hide the PTT button on some device models
		if (Build.MODEL.equals("ur7_row") || Build.MODEL.equals("PNC 370")
				|| Build.MODEL.equals("LORDATIA-TM7") || Build.MODEL.equals("TM7") || Build.MODEL.equals("TM-7PLUS")) {
			ViewGroup.LayoutParams params = pttButton.getLayoutParams();
			params.height = 0;
			params.width = 0;
			pttButton.setLayoutParams(params);

		}
		hangupButton = (Button) findViewById(R.id.session_hangup);
		inviteButton = (Button) findViewById(R.id.session_invite);
		remoteCallButton = (ImageButton) findViewById(R.id.session_remote_call);

		// The touch listener handles every touch. TE320 devices also map the centre d-pad key to
		// the talk button.
		pttButton.setOnTouchListener(this.actionSend);
		if (PTTService.deviceTE320) {
			pttButton.setOnKeyListener(pttButtonKeyListener);
		}
		inviteButton.setOnClickListener(this.actionAcceptOrInvite);
		hangupButton.setOnClickListener(this.actionRejectOrHangup);
		remoteCallButton.setOnClickListener(this.actionToggleRemoteCall);
		if (this.session.getOriginator() != null) {
			this.userName = this.session.getOriginator().getAlias();
		} else {
			this.userName = this.session.getTargets();
		}

		// Registering here delivers onMembersChanged and onSessionCompleted; the first updateUI
		// draws the initial state.
		if (this.session != null) {
			this.session.addListener(this);
			this.updateUI();
		} else {
			Log.e(TAG, "Session was null in onCreateSessionDialog!");
			this.stopSession();
		}
	}

	/**
	 * If the talk button is held while the activity leaves the screen, no release event will come.
	 * The call is stopped here instead.
	 */
	@Override
	protected void onPause() {
		if (debug) {
			Log.i(TAG, "OnPause");
		}
		isInForeground = false;
		if (pttButton != null
				&& (pttButton.isPressed() || buttonIsPressed == true)) {
			if (debug) {
				Log.d(TAG,
						"pttCall was initiated via onScreenButton, button is pressed, therefore stop calls onPause");
			}
			getService().stopCall(false);
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (debug) {
			Log.i(TAG, "OnStop");
		}
		// Cancels the ring tone. Nulling the timer lets updateUI create a fresh one if the dialog
		// comes back.
		if (this.signalTimer != null) {
			this.signalTimer.cancel();
			this.signalTimer = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Cancels any pending UI pass, so no redraw is queued after destruction.
		if (this.updateTimer != null) {
			this.updateTimer.cancel();
			this.updateTimer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onMembersChanged() {
		updateUI();
	}

	/**
	 * Throttles UI passes to one every UPDATE_INTERVAL. For example, a call at t=1000 sets
	 * nextUpdateTime to 1100 and queues the task for about t=1100. A call at t=1050 drops its
	 * task, but the queued task reads the session when it runs, so it still shows the change.
	 * Timer.schedule throws if the timer was cancelled; that is logged and the pass is lost.
	 */
	private void scheduleUpdate(TimerTask task) {
		if (this.updateTimer == null) {
			this.updateTimer = new Timer("updateTimer");
		}
		if (nextUpdateTime <= System.currentTimeMillis()) {
			nextUpdateTime = System.currentTimeMillis() + UPDATE_INTERVAL;
			try {
				updateTimer.schedule(task, UPDATE_INTERVAL);
			} catch (Exception e) {
				Log.e(TAG, "Failed to schedule updateTimer " + e);
			}
		}
	}

	/**
	 * Builds a task that runs on the update timer thread. The task hands all view work to the UI
	 * thread, where the session is read under sessionLock.
	 */
	private void updateUI() {
		if (debug) {
			Log.i(TAG, "updateUI");
		}
		TimerTask updateTask = new TimerTask() {
			@Override
			public void run() {
				try {
					if (debug) {
						Log.d(TAG, "updateUI scheduled task running");
					}
					SessionDialogActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							// Don't update a dialog that has already been closed
							if (removed) {
								return;
							}
							synchronized (sessionLock) {
								if (session == null) {
									return;
								}
								if (session.isRinging()) {
									if (signalTimer == null) {
										// Plays the session tone at once and then every 3000 ms
										// until the session stops ringing, the user accepts, or
										// onStop runs.
										signalTimer = new TimerTask() {

											@Override
											public void run() {
												getService()
														.getClient()
														.getAudioFactory()
														.playTone(
																ToneGenerator
																		.getSessionTone(),
																false);
											}

										};
										if (timer == null) {
											timer = new Timer("sessionDTimer");
										}
										timer.scheduleAtFixedRate(signalTimer,
												0, 3000);
									}

									// When the user started the session, only the ring text is
									// shown; otherwise the originator's name is put in front of
									// it.
									if (session.getOriginatorId() == getService()
											.getClient().getUserId()) {
										stateLabel
												.setText(res.getString(R.string.session_dialog_ring));
									} else {
										stateLabel
												.setText(userName
														+ " "
														+ res.getString(R.string.session_dialog_ring));
									}
									memberList.setText(session.getTargets());
									hangupButton.setText(res
											.getString(R.string.button_deny));
									inviteButton.setText(res
											.getString(R.string.button_accept));
									pttButton.setEnabled(false);
									inviteButton.setEnabled(true);
									// On this model, focus is moved so the d-pad handling in
									// onKeyDown starts on Accept.
									if (Build.MODEL.equals("PNC 370")) {
										inviteButton.requestFocus();
									}
								} else {
									// Once the session is no longer ringing, the tone is stopped.
									if (signalTimer != null) {
										signalTimer.cancel();
										signalTimer = null;
									}
									stateLabel
											.setText(res
													.getString(R.string.session_dialog_ready));
									memberList.setText(session.getTargets());
									hangupButton.setText(res
											.getString(R.string.session_dialog_stop));
									// Set the stop button in focus on the PNC 370
									if (Build.MODEL.equals
											("PNC 370")) {
										hangupButton.requestFocus();
									}
									pttButton.setEnabled(true);
									// When remote calls are allowed, the remote-call image
									// replaces Accept. It shows the muted speaker while an SOS
									// remote call is active.
									if (session.isRemoteCallAllowed()) {
										inviteButton.setVisibility(View.GONE);
										remoteCallButton
												.setVisibility(View.VISIBLE);
										if (session.isSosRemoteCallActive()) {
											remoteCallButton
													.setImageResource(R.drawable.speaker_muted);
										} else {
											remoteCallButton
													.setImageResource(R.drawable.speaker);
										}
									} else {
										inviteButton
												.setText(res
														.getString(R.string.button_accept));
										// Otherwise Accept stays visible but disabled, since there
										// is nothing left to accept.
										inviteButton.setEnabled(false);
										inviteButton.setVisibility(View.VISIBLE);
										remoteCallButton.setVisibility(View.GONE);
									}
								}
								// Wakes any thread waiting on sessionLock once the views match the
								// session.
								sessionLock.notifyAll();
							}

						}
					});
				} catch (Exception e) {
					// The exception is caught because an uncaught exception in a TimerTask kills
					// the Timer's thread and cancels later passes.
					Log.e(TAG, "UpdateTimer writing exception " + e);
				}
			}
		};
		Log.d(TAG, "UpdateTimer will be scheduled");
		this.scheduleUpdate(updateTask);
	}

	/**
	 * Only finishes the activity. Unlike stopSession, it does not call leaveSession, clear the
	 * service's current session or set removed.
	 */
	@Override
	public void onSessionCompleted() {
		if (debug) {
			Log.i(TAG, "SessionCompleted");
		}
		this.finish();
	}

	/**
	 * Leave the session and finish this activity
	 */
	public void stopSession() {
		// Steps run in order: stop the voice call, leave the session, disable the talk button,
		// then drop the session here and in the service. An exception is logged, and removed and
		// finish still follow.
		if (debug) {
			Log.i(TAG, "stopSession");
		}
		synchronized (this.sessionLock) {
			if (this.session != null) {
				try {
					this.stopSessionCall();
					this.session.leaveSession();
					// Posted with runOnUiThread so stopSession can be called from any thread; on
					// the UI thread it runs at once.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pttButton.setOnTouchListener(null);
							pttButton.setEnabled(false);
						}
					});

					this.session = null;
					if (this.getService() != null) {
						this.getService().setCurrentSession(null);
					}
				} catch (Exception e) {
					Log.w(TAG, "exception in stopSession:", e);
				}
			}

			sessionLock.notifyAll();

		}
		// Set after the lock is released so that redraws queued earlier return without touching
		// views.
		this.removed = true;
		this.finish();
	}

	/**
	 * Updates the talk button's label and colour for the call state. For example, when active,
	 * BRAND_TALKIP_JORDAN gets cyan, the EASYTALK brands get the active frame and switch on the
	 * overview's PTT button, and other brands get green. When inactive, the EASYTALK brands get a
	 * black frame and the rest light gray.
	 */
	public void showCallingState(boolean active) {
		if (pttButton == null) {
			return;
		}
		if (active) {
			this.pttButton.setText(this.getString(R.string.button_ptt_on));
			if (AndroidPTTClient.clientType().equals(
					PTTClientType.BRAND_TALKIP_JORDAN)
					|| AndroidPTTClient.clientType().equals(
							PTTClientType.BRAND_TALKIP_JORDAN2)
					|| AndroidPTTClient.clientType().equals(
							PTTClientType.BRAND_EASYTALK_UH)
					|| AndroidPTTClient.clientType().equals(
							PTTClientType.BRAND_EASYTALK_YT)
					|| AndroidPTTClient.clientType().equals(
							PTTClientType.BRAND_EASYTALK_YT_GOOGLE)
					|| AndroidPTTClient.clientType().equals(
							PTTClientType.BRAND_EASYTALK_MAGAL_OVERVIEW)
					|| AndroidPTTClient.clientType().equals(
							PTTClientType.BRAND_EASYTALK_CELLCOM)) {
				if ((AndroidPTTClient.clientType().equals(
						PTTClientType.BRAND_EASYTALK_UH)
						|| AndroidPTTClient.clientType().equals(
								PTTClientType.BRAND_EASYTALK_YT)
						|| AndroidPTTClient.clientType().equals(
								PTTClientType.BRAND_EASYTALK_YT_GOOGLE)
						|| AndroidPTTClient.clientType().equals(
								PTTClientType.BRAND_EASYTALK_MAGAL_OVERVIEW)
						|| AndroidPTTClient.clientType().equals(
								PTTClientType.BRAND_EASYTALK_CELLCOM))) {

					if (OverviewActivity.getInstance() != null) {
						OverviewActivity.getInstance().setPTTButton(true);
					}
					this.pttButton.setBackground(getResources().getDrawable(R.drawable.frame_background_active_ptt));
				} else {
					this.pttButton.setBackgroundColor(Color.CYAN);
				}

			} else {
				this.pttButton.setBackgroundColor(Color.GREEN);

			}

		} else {
			this.pttButton.setText(this.getString(R.string.button_ptt));
			if (AndroidPTTClient.clientType().equals(
					PTTClientType.BRAND_EASYTALK_UH)
					|| AndroidPTTClient.clientType().equals(
							PTTClientType.BRAND_EASYTALK_YT)
					|| AndroidPTTClient.clientType().equals(
							PTTClientType.BRAND_EASYTALK_YT_GOOGLE)
					|| AndroidPTTClient.clientType().equals(
							PTTClientType.BRAND_EASYTALK_MAGAL_OVERVIEW)
					|| AndroidPTTClient.clientType().equals(
							PTTClientType.BRAND_EASYTALK_CELLCOM)) {
				if (OverviewActivity.getInstance() != null) {
					OverviewActivity.getInstance().setPTTButton(false);
				}
				pttButton.setBackground(getResources().getDrawable(R.drawable.frame_background_black));
			} else {
				this.pttButton.setBackgroundColor(Color.LTGRAY);
			}
		}
	}

	/**
	 * DOWN starts talking; UP or CANCEL stops. Returning true for every event keeps the Button's
	 * own handling from running, which is why buttonIsPressed is kept by hand.
	 */
	OnTouchListener actionSend = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (getService() != null && event != null) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					pushTalkButton();
				} else {
					if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						releaseTalkButton();
					}
				}
			}
			return true;
		}
	};

	/**
	 * A repeat count of 0 means a held key starts the call only once. Other keys return false so
	 * default handling still applies.
	 */
	OnKeyListener pttButtonKeyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if(getService() != null){
				if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
					if(event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0){
						pushTalkButton();
						return true;
					}else if(event.getAction() == KeyEvent.ACTION_UP){
						releaseTalkButton();
						return true;
					}
				}
			}
			return false;
		}
	};

	/**
	 * The flag is cleared at once, while the stop is posted through a Handler on the calling
	 * thread's looper.
	 */
	private void releaseTalkButton() {
		buttonIsPressed = false;
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				stopSessionCall();
			}
		});
	}

	/**
	 * The flag is set before the checks, so onPause may still stop a call even when none was
	 * started. A null session closes the dialog; an inactive one ignores the press.
	 */
	private void pushTalkButton() {
		buttonIsPressed = true;
		if (session == null) {
			finish();
			return;
		}
		if (!session.isActive()) {
			return;
		}

		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (AndroidPTTClient.clientType().equals(
						PTTClientType.BRAND_EASYTALK)
						&& Build.MODEL.equals("RG720")) {
					Toast.makeText(ElvirixTabActivity.getInstance(),
							"startCall triggered via SessionListener",
							Toast.LENGTH_SHORT).show();
				}
				startSessionCall();
			}
		});
	}

	/**
	 * get the instance of this class
	 * 
	 * @return session dialog instance or null
	 */
	public static SessionDialogActivity getInstance() {
		return INSTANCE;
	}

	/**
	 * Accepting a ringing session stops the tone and makes it the call controller's active
	 * session. updateUI runs in either case to redraw the state.
	 */
	OnClickListener actionAcceptOrInvite = new OnClickListener() {
		public void onClick(View v) {
			if (SessionDialogActivity.this.getService() != null) {
				if (session != null && session.isRinging()) {
					if (signalTimer != null) {
						signalTimer.cancel();
						signalTimer = null;
					}
					SessionDialogActivity.this.getService().getCallController()
							.setActiveSession(session);
				}
				updateUI();
			}
		}
	};

	OnClickListener actionRejectOrHangup = new OnClickListener() {
		public void onClick(View v) {
			stopSession();
		}
	};

	/**
	 * Toggles the SOS remote call based on its current state. An IOException only prints a stack
	 * trace, and the icon changes on the next updateUI.
	 */
	OnClickListener actionToggleRemoteCall = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (session.isSosRemoteCallActive()) {
					session.stopSosCall();
				} else {
					session.startSosCall();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Back leaves the session first and then still reaches the default handling. On PNC 370, key
	 * codes 19 to 22 are the d-pad: left and right move focus between Accept and the stop button,
	 * and up and down are consumed. On other models, left and right are reported as unhandled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			stopSession();
		}
		if (Build.MODEL.equals("PNC 370")) {
			if (keyCode > 18 && keyCode < 23) {
				if (keyCode == 21 || keyCode == 22) {
					if (inviteButton.hasFocus() && hangupButton.isEnabled()) {

						return hangupButton.requestFocus();

					} else if (inviteButton.isEnabled()) {
						return inviteButton.requestFocus();
					}
				}

				return true;
			}
		} else {
			// Left and right keys are not passed to the default handling
			if (keyCode == 22 || keyCode == 21) {
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reads the display size for the debug log and stores the current rotation in reqRotation. If
	 * the window manager call fails, it logs and returns with nothing changed.
	 */
	public void lockOrientation() {
		try {
			int width = getWindowManager().getDefaultDisplay().getWidth();
			int height = getWindowManager().getDefaultDisplay().getHeight();
			if (debug) {
				Log.d(TAG, "orientation width " + width + " height " + height);
			}
			this.reqRotation = getWindowManager().getDefaultDisplay()
					.getRotation();

		} catch (Exception e) {
			Log.i(TAG,
					"Getting width/height failed because windowmanager is null");
			return;
		}
	}

	/**
	 * Start a voice call to the session target
	 */
	private void startSessionCall() {
		// Records the display rotation when talking starts, then asks the service to start the
		// call.
		reqOrientation = getWindowManager().getDefaultDisplay().getRotation();
		Log.e(TAG,
				"requested Orientation is "
						+ getWindowManager().getDefaultDisplay().getRotation());
		getService().startCall(true);
	}

	/**
	 * Stop a voice call to the session target
	 */
	private void stopSessionCall() {
		// Restores the requested orientation before stopping. The service is null-checked because
		// this also runs from stopSession during teardown.
		setRequestedOrientation(savedOrientation);
		if (getService() != null) {
			getService().stopCall(false);
		}

	}

	/**
	 * Set true in onResume and false in onPause and moveToBackground.
	 */
	public boolean isInForeground() {
		return isInForeground;
	}

}
