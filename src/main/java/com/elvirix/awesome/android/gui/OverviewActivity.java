/*
 * Drives the push-to-talk overview screen: it shows the current group, the last speaker, three
 * quick-switch group buttons and the PTT and speaker icons, and routes taps to tabs, broadcasts or
 * the parent tab activity. onStart binds to PTTService; when the connection arrives, a Messenger
 * is registered so the service can send messages to IncomingHandler, and onStop unregisters and
 * unbinds. onResume and, if visible, onServiceConnected call initializeButtons, which depends on
 * PTTService.getInstance() and on the parent being an ElvirixTabActivity. The public setters may
 * be called off the UI thread, so view changes are posted with runOnUiThread, and cached icon ids
 * and titles skip repaints that would not change anything.
 */
package com.elvirix.awesome.android.gui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;

import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.api.groups.GroupListController;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.util.ArrayList;

public class OverviewActivity extends PTTServiceActivity
{
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Gates the verbose log lines; because it starts false and is never set, those lines do not
	 * log.
	 */
	private Boolean debug = false;
	private PTTService pttService = null;

	private GroupListController groupListController = null;

	private OverviewActivity mContext;
	/**
	 * These three strings are written by the public setters on the caller's thread and read inside
	 * Runnables posted to the UI thread, hence volatile.
	 */
	private volatile String lastSpeaker = "";
	private volatile String currentGroup = "";
	private volatile String currentGroupTitle = "";
	private String currentAlias = "";
	private String currentStatus = "";
	/**
	 * Resource id of the icon last applied; 0 matches no drawable id, so the first call to
	 * setSpeakerItem or setPTTButton always paints.
	 */
	private int currentSpeakerIcon = 0;
	private int currentPTTIcon = 0;
	private Button button1;
	private Button button2;
	private Button button3;
	private Button speakerButton;
	private Button pttButton;
	private View mapButton;
	private View chatButton;
	private View lastSpeakerButton;
	private View userListButton;
	private View groupButton;
	private Button contactButton;
	/**
	 * Most recent call data, taken either from the direct call history or from the service's last
	 * call before replay.
	 */
	IncomingCallData lastCall = null;
	/**
	 * String resource ids of the menu entries; the dialog's item index is looked up in this array,
	 * so item order and array order must stay identical.
	 */
	private int[] menuOptions;

	public OverviewActivity()
	{
		// Each new instance replaces the static reference, so getInstance returns the most
		// recently constructed activity.
		INSTANCE = this;
		if (debug)
		{
			Log.d(TAG, "OverviewActivity " + INSTANCE);
		}
	}

	private static OverviewActivity INSTANCE;

	public static OverviewActivity getInstance()
	{
		return INSTANCE;
	}

	/**
	 * True from a successful bindService in onStart until onStop has unbound.
	 */
	private boolean serviceBound;

	/**
	 * Fills the three quick-switch slots from PTTService.lastCallGroups, falling back to the
	 * current group id when an entry is absent, zero or unknown to the group list, and to -1 when
	 * there is no current group. Example: lastCallGroups {7}, 7 known, current group 4 gives slots
	 * {7, 4, 4}. groupListController must be non-null once fetched, since the loop calls it for
	 * any nonzero slot.
	 */
	private void initializeGroups()
	{
		if (pttService == null)
		{
			pttService = PTTService.getInstance();
		}
		GroupDescriptor currentGDescr = pttService.getCurrentGroup();
		if (groupListController == null)
		{
			groupListController = pttService.getGroupListController();
		}
		for (int i = 0; i < myLastCallGroupIds.length; i++)
		{
			// The null and length checks let a missing or short array behave as if its entries
			// were 0.
			myLastCallGroupIds[i] = (PTTService.lastCallGroups != null && PTTService.lastCallGroups.length > i) ? PTTService.lastCallGroups[i] : 0;
			if (((myLastCallGroupIds[i] == 0) || groupListController.getMyGroup(myLastCallGroupIds[i]) == null))
			{
				myLastCallGroupIds[i] = (currentGDescr != null) ? currentGDescr.getGroupId() : -1;
			}

		}
	}

	/**
	 * Recomputes the slots and repaints the buttons without adding listeners again; myGroup only
	 * decides which frames are highlighted.
	 */
	public void setGroups(MyGroup myGroup)
	{
		initializeGroups();
		setGroupButtons(false, myGroup);
	}

	/**
	 * Only written into log lines by IncomingHandler.
	 */
	int requestType;

	/**
	 * With ptt true the active mic icon and the highlighted group-name frame are used; otherwise
	 * the mic icon depends on whether the client reports PTT as active. Nothing is posted when the
	 * icon id equals the cached one, so the group-name background also changes only together with
	 * the icon.
	 */
	public void setPTTButton(boolean ptt)
	{
		final int icon;
		if (ptt)
		{
			icon = R.drawable.ic_branded_mic_active;
		}
		else
		{
			if (PTTService.getInstance().getClient().isPttActive())
			{
				icon = R.drawable.ic_branded_mic;
			}
			else
			{
				icon = R.drawable.ic_branded_mic_inactive;
			}
		}
		if (pttButton != null)
		{
			if (currentPTTIcon != icon)
			{
				currentPTTIcon = icon;
				// The drawable is loaded on the calling thread; only the view updates are posted
				// to the UI thread.
				final Drawable icon_drawable = getDrawable(icon);
				final int backgroundActiveGroup = (ptt) ? R.drawable.frame_background_active : R.drawable.frame_background;
				try
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							pttButton.setBackground(icon_drawable);
							// Needs userListButton to have been looked up by initializeButtons or
							// setGroupButtons first.
							userListButton.setBackground(getDrawable(backgroundActiveGroup));
						}
					});
				}
				catch (Exception e)
				{
					Log.e(TAG, "exception while trying to change icon " + e);
				}
			}

		}
	}

	/**
	 * Posts the icon every time and leaves currentPTTIcon untouched, so setPTTButton's comparison
	 * still uses the icon it last set itself.
	 */
	public void setPTTActive(boolean b)
	{
		final int icon;
		if (b)
		{
			icon = R.drawable.ic_branded_mic;
		}
		else
		{
			icon = R.drawable.ic_branded_mic_inactive;
			// If the client turns inactive while the on-screen PTT button is held, the running
			// call is stopped.
			if (buttonPressed(pttButton))
			{
				Log.d(TAG, "client is becoming inactive during active ptt call");
				pttService.stopCall(false);
			}
		}
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (pttButton != null)
				{
					pttButton.setBackground(getDrawable(icon));
				}
			}
		});
	}

	private boolean isVisible;
	private int[] myLastCallGroupIds = { -1, -1, -1 };

	/** Called when the activity is first created. */
	@TargetApi(23)
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;
		int screenType = R.layout.overview;
		if (Build.VERSION.SDK_INT >= 23)
		{
			// isScreenRound exists from API 23 on; roundScreen also hides the chat, map and SOS
			// buttons in initializeButtons.
			roundScreen = getResources().getConfiguration().isScreenRound();
			Log.d(TAG, "screen is round " + roundScreen);
			if (roundScreen)
			{
				screenType = R.layout.overview_round;
			}
		}
		try
		{
			// A failure is only logged; the later findViewById calls then return null, which the
			// null checks on most views handle.
			setContentView(screenType);
		}
		catch (Exception e)
		{
			Log.e(TAG, "failed to set contraint layout " + e.toString());
		}

		// Any of these extras may be null; initializeButtons treats null or empty alias, status
		// and group as missing and fills them from the service.
		this.lastSpeaker = this.getIntent().getStringExtra("lastSpeaker");
		this.currentGroup = this.getIntent().getStringExtra("currentGroup");
		this.currentAlias = this.getIntent().getStringExtra("alias");
		this.currentStatus = this.getIntent().getStringExtra("status");
		// menuOptions
		if (PTTService.currentBrandingEasytalk)
		{
			// Easytalk branding gets a shortdial entry and no logout or exit entries.
			menuOptions = new int[] { R.string.menu_status, R.string.tabs_dc_title, R.string.menu_shortdial, R.string.menu_settings, R.string.menu_about };
		}
		else
		{
			menuOptions = new int[] { R.string.menu_status, R.string.tabs_dc_title, R.string.menu_settings, R.string.menu_about, R.string.menu_logout, R.string.menu_exit };
		}

	}

	@Override
	public void onCreateNoService()
	{
		if (debug)
		{
			Log.i(TAG, "OverviewActivity onCreateNoService");
		}
	}

	@Override
	public void onCreateService()
	{
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (!serviceBound)
		{
			Intent intent = new Intent(mContext, PTTService.class);
			// no flags: binds only to an already running service
			serviceBound = this.getApplication().bindService(intent, serviceConnection, 0);
			Log.d(TAG, "serviceConnection bindService was sufficient " + serviceBound);
		}
		// Takes the controller at once when the base activity already holds a service, instead of
		// waiting for onServiceConnected.
		if (getService() != null)
		{
			this.groupListController = getService().getGroupListController();
		}
	}

	/**
	 * indicates if the given view is currently pressed.
	 *
	 * @param child the button in question
	 * @return true if the view is pressed
	 */
	private boolean buttonPressed(View child)
	{
		if (child == null)
		{
			return false;
		}
		if (child.isPressed())
		{
			return true;
		}
		return false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// onServiceConnected reads this flag to decide whether the views may be wired and
		// refreshed.
		isVisible = true;
		initializeButtons();

	}

	/**
	 * Fills alias, status and group from the service when they are missing, refreshes the last
	 * speaker, wires every listener and sets chat, map and SOS visibility from client properties
	 * and screen shape. It can run twice in a row (onResume and onServiceConnected); set*Listener
	 * replaces the previous listener, so repeated runs do not stack them.
	 */
	private void initializeButtons()
	{
		if (pttService == null)
		{
			pttService = PTTService.getInstance();
		}

		if (PTTService.getInstance() != null && PTTService.getInstance().getClient() != null && PTTService.getInstance().getClient().getClientDescriptor() != null)
		{
			// Both values are reloaded when either is null or empty, keeping alias and status
			// consistent with each other.
			if ((currentAlias == null || currentStatus == null) || (currentAlias.equals("") || currentStatus.equals("")))
			{
				currentAlias = pttService.getClient().getClientDescriptor().alias;
				// status id 5 is shown as OK
				if (pttService.getClient().getStatusId() == 5)
				{
					currentStatus = "OK";
				}
				else
				{
					currentStatus = pttService.getClient().getStatusDescriptor().toString();
				}
			}

			if (currentGroup == null || currentGroup.equals(""))
			{
				currentGroup = pttService.getCurrentGroup() != null ? pttService.getCurrentGroup().getGroupName() : "";
			}
			// setLastSpeaker reads the history itself; lastCall only keeps the call at index 0.
			if (pttService != null && pttService.getCallController() != null && pttService.getCallController().getDirectCallHistory().getCount() > 0)
			{
				this.lastCall = PTTService.getInstance().getCallController().getDirectCallHistory().getCall(0);
				setLastSpeaker();
			}
		}

		// setLastSpeaker takes the name from the history, not from this field, so a non-empty
		// lastSpeaker extra only triggers the lookup.
		if (this.lastSpeaker != null && !this.lastSpeaker.equals(""))
		{
			setLastSpeaker();
		}

		if (this.currentGroup != null && !this.currentGroup.equals(""))
		{
			setGroupTitle(this.currentGroup);
		}

		// open buttons switch to the tabs
		View mainMenuButton = findViewById(R.id.branded_menu);
		if (mainMenuButton != null)
		{
			mainMenuButton.setOnTouchListener(menuButtonListener);
		}
		userListButton = findViewById(R.id.groupname);
		if (userListButton != null)
		{
			userListButton.setOnTouchListener(openButtonListener);
		}
		groupButton = findViewById(R.id.open_groups);
		if (groupButton != null)
		{
			groupButton.setOnTouchListener(openButtonListener);
		}
		View playbackbutton = findViewById(R.id.playback_button);
		if (playbackbutton != null)
		{
			playbackbutton.setOnTouchListener(playbackButtonListener);
		}
		View historyButton = findViewById(R.id.open_history);
		if (historyButton != null)
		{
			historyButton.setOnClickListener(showHistoryButton);
		}
		chatButton = findViewById(R.id.chat_icon);
		int visibility = View.GONE;
		// The property defaults to 1, so chat shows unless the client sets it otherwise; round
		// screens hide it in every case.
		if ((pttService.getClient().getIntProperty("ptt.gui.chat.visibility", 1) == 1) && !roundScreen)
		{
			visibility = View.VISIBLE;
		}
		if (chatButton != null)
		{
			chatButton.setVisibility(visibility);
			if (chatButton.getVisibility() == View.VISIBLE)
			{
				// Touches are handled only while the button is visible.
				chatButton.setOnTouchListener(openButtonListener);
			}
		}

		mapButton = findViewById(R.id.map_icon);
		if (mapButton != null)
		{
			// The map needs the client's map permission, non-Easytalk branding and a non-round
			// screen.
			mapButton.setVisibility(pttService.getClient().isMapAllowed() && !PTTService.currentBrandingEasytalk && !roundScreen ? View.VISIBLE : View.GONE);
			if (mapButton.getVisibility() == View.VISIBLE)
			{
				mapButton.setOnTouchListener(openButtonListener);
			}
		}
		speakerButton = (Button) findViewById(R.id.speaker_icon);
		setSpeakerItem();
		if (speakerButton != null)
		{
			speakerButton.setOnTouchListener(speakerButtonListener);
		}

		// The service's current group wins over the intent extra; setGroupTitle repaints only when
		// the text differs.
		setGroupTitle(pttService.getCurrentGroup() != null ? pttService.getCurrentGroup().getGroupName() : "");
		initializeGroups();

		// true here attaches the click listeners, which the later setGroups calls leave alone.
		setGroupButtons(true, null);
		pttButton = (Button) findViewById(R.id.button_ptt);
		// This activity is expected to run inside a ElvirixTabActivity; the PTT and last-speaker
		// listeners belong to that parent.
		ElvirixTabActivity parent = (ElvirixTabActivity) getParent();
		if (pttButton != null)
		{
			pttButton.setOnTouchListener(parent.pttButtonListener);
		}
		lastSpeakerButton = findViewById(R.id.last_speaker);
		if (lastSpeakerButton != null)
		{
			lastSpeakerButton.setOnTouchListener(parent.speakerListener);
		}
		Button sosButton = (Button) findViewById(R.id.sos_icon);
		visibility = View.GONE;
		// Same rule as the chat button, using the SOS visibility property.
		if ((pttService.getClient().getIntProperty("ptt.gui.sos.visibility", 1) == 1) && !roundScreen)
		{
			visibility = View.VISIBLE;
		}
		sosButton.setVisibility(visibility);
		if (sosButton.getVisibility() == View.VISIBLE)
		{
			sosButton.setOnTouchListener(startSosButton);
		}
		contactButton = (Button) findViewById(R.id.contact_button);
		if (contactButton != null)
		{
			contactButton.setOnTouchListener(openButtonListener);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		isVisible = false;
		// Leaving the foreground with the on-screen PTT button still pressed stops the call.
		if (pttService != null && pttService.getClient() != null && buttonPressed(pttButton))
		{
			if (debug)
			{
				Log.d(TAG, "pttCall was initiated via onScreenButton, button is pressed, therefore stop calls onPause");
			}
			pttService.stopCall(false);
		}
	}

	@Override
	public void onStop()
	{
		// The service is unbound first and then told to drop this messenger; if the connection
		// never arrived, mService is null and the exception is caught and logged.
		if (serviceBound)
		{
			try
			{
				this.getApplication().unbindService(serviceConnection);
			}
			catch (IllegalArgumentException ie)
			{
				Log.e(TAG, "serviceBound but unbinding was not possible " + ie.toString());
			}

			try
			{
				// 2: unregister this client at the service
				Message msg2 = Message.obtain(null, PTTService.MSG_UNREGISTER_CLIENT);
				msg2.replyTo = mMessenger;
				mService.send(msg2);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Exception while trying to unregister " + e);
			}

			// Cleared even when a step failed, so the next onStart binds again.
			serviceBound = false;
		}
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	public void setGroupTitle(final String text)
	{
		// Null-safe compare: example currentGroupTitle "" and text "Alpha" differ, so both fields
		// become "Alpha" and the view update is posted; the same text again posts nothing.
		if (currentGroupTitle == null ? text != null : !currentGroupTitle.equals(text))
		{
			currentGroupTitle = text;
			currentGroup = text;
			try
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						TextView tv = (TextView) findViewById(R.id.groupname);
						if (tv != null)
						{
							tv.setText(text);
						}
					}
				});
			}
			catch (Exception e)
			{
				Log.e(TAG, "Currently no active view of OverviewActivity " + e);
			}
		}
	}

	/**
	 * Takes the originator of the call at index 0 in the direct call history and shows its alias,
	 * unless that originator is this client's own user; an empty history or an own call leaves the
	 * old name in place.
	 */
	public void setLastSpeaker()
	{
		if (PTTService.getInstance().getCallController().getDirectCallHistory().getCount() >= 1)
		{
			IncomingCallData callData = PTTService.getInstance().getCallController().getDirectCallHistory().getCall(0);
			if (callData.getOriginator().userId != PTTService.getInstance().getClient().getUserId())
			{
				this.lastSpeaker = callData.getOriginator().alias;
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							TextView tv = (TextView) findViewById(R.id.last_speaker);
							if (tv != null)
							{
								tv.setText(lastSpeaker);
							}
						}
						catch (Exception e)
						{
							Log.e(TAG, "Currently no active view of OverviewActivity " + e);
						}
					}
				});
			}
		}
	}

	/**
	 * Looks up the button views once, then repaints only when all three slot ids resolve to
	 * groups: labels are numbered "1. ", "2. ", "3. ". The group-name frame is highlighted when
	 * myGroup is the current group, and button 1 when myGroup is the slot-1 group. Listeners are
	 * attached whenever requested and a controller exists, even if labels were skipped.
	 */
	public void setGroupButtons(boolean addListener, MyGroup myGroup)
	{
		if (button1 == null)
		{
			button1 = (Button) findViewById(R.id.button_group1);
		}
		if (button2 == null)
		{
			button2 = (Button) findViewById(R.id.button_group2);
		}
		if (button3 == null)
		{
			button3 = (Button) findViewById(R.id.button_group3);
		}
		if (userListButton == null)
		{
			userListButton = findViewById(R.id.groupname);
		}
		GroupListController controller = pttService.getGroupListController();
		if (controller != null)
		{
			final MyGroup myLastCallGroup1 = controller.getMyGroup(myLastCallGroupIds[0]);
			final MyGroup myLastCallGroup2 = controller.getMyGroup(myLastCallGroupIds[1]);
			final MyGroup myLastCallGroup3 = controller.getMyGroup(myLastCallGroupIds[2]);
			if (myLastCallGroup1 != null && myLastCallGroup2 != null && myLastCallGroup3 != null)
			{
				final String[] myLastCallGroupNames = { "1. " + myLastCallGroup1.group.getGroupName(), "2. " + myLastCallGroup2.group.getGroupName(),
						"3. " + myLastCallGroup3.group.getGroupName(), };

				// When myGroup is non-null this requires the service to have a current group.
				final int backgroundActiveGroup = (myGroup != null && myGroup.group.getGroupId() == pttService.getCurrentGroup().getGroupId()) ? R.drawable.frame_background_active
						: R.drawable.frame_background;

				final int backgroundLastCallGroup = (myGroup != null && myGroup.group.getGroupId() == myLastCallGroup1.group.getGroupId()) ? R.drawable.frame_background_active
						: R.drawable.frame_background;

				try
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							button1.setText(myLastCallGroupNames[0]);
							button2.setText(myLastCallGroupNames[1]);
							button3.setText(myLastCallGroupNames[2]);
							userListButton.setBackground(getDrawable(backgroundActiveGroup));
							button1.setBackground(getDrawable(backgroundLastCallGroup));
						}
					});
				}
				catch (Exception e)
				{
					Log.e(TAG, "failed to update UI " + e);
				}
			}
			if (addListener)
			{
				button1.setOnClickListener(groupChangeListener);
				button2.setOnClickListener(groupChangeListener);
				button3.setOnClickListener(groupChangeListener);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Log.d(TAG, "setResult -1");
			// Back clears the parent's flag for showing this overview; default key handling then
			// continues.
			ElvirixTabActivity.getInstance().showOverviewActivity = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean groupColored = false;

	private boolean roundScreen = false;

	/**
	 * Sends a down broadcast on press and an up broadcast on release or cancel, limited to the
	 * service's package, so a cancelled gesture still ends SOS; returning true consumes the whole
	 * gesture.
	 */
	View.OnTouchListener startSosButton = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent motionEvent)
		{
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
			{
				Intent intent = new Intent("android.intent.action.SOSCALL.down");
				intent.setPackage(PTTService.getInstance().getPackageName());
				sendBroadcast(intent);
			}
			else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
			{
				Intent intent = new Intent("android.intent.action.SOSCALL.up");
				intent.setPackage(PTTService.getInstance().getPackageName());
				sendBroadcast(intent);
			}
			return true;
		}
	};

	private final View.OnClickListener showHistoryButton = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			((ElvirixTabActivity) getParent()).showHistory();
		}
	};

	private View.OnClickListener showStatusSelector = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			((ElvirixTabActivity) getParent()).showStatusSelector();
		}
	};

	/**
	 * Maps the touched view to a tab name by comparing view ids; any view not matched, such as the
	 * contact button, opens the direct call tab.
	 */
	View.OnTouchListener openButtonListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent motionEvent)
		{
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (pttService != null)
				{
					String tabName;
					if (mapButton != null && v.getId() == mapButton.getId())
					{
						tabName = getResources().getString(R.string.TabNameMap);
					}
					else if (groupButton != null && v.getId() == groupButton.getId())
					{
						tabName = getResources().getString(R.string.TabNameGroups);
					}
					else if (userListButton != null && v.getId() == userListButton.getId())
					{
						tabName = getResources().getString(R.string.TabNameUserlist);
					}
					else if (chatButton != null && v.getId() == chatButton.getId())
					{
						tabName = getResources().getString(R.string.TabNameChat);
					}
					else
					{
						tabName = getResources().getString(R.string.TabNameDirectCall);
					}
					switchToElvirixTab(tabName);
				}
			}
			return true;
		}
	};

	/**
	 * Replays the service's last call; an IllegalStateException is logged as the player already
	 * running and otherwise ignored.
	 */
	View.OnTouchListener playbackButtonListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent motionEvent)
		{
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (pttService != null)
				{
					lastCall = PTTService.getInstance().getLastCall();
					if (lastCall != null)
					{
						try
						{
							lastCall.replayCall();
						}
						catch (IllegalStateException e)
						{
							Log.e(TAG, "player already running");
						}
					}
				}
			}
			return true;
		}
	};
	/**
	 * The builder and the dialog are kept so the menu is built once, using menuOptions as they
	 * were at the first tap.
	 */
	private AlertDialog.Builder menuBuilder = null;
	private AlertDialog menuAPI33 = null;
	View.OnTouchListener menuButtonListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent motionEvent)
		{
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (pttService != null)
				{

					Resources resources = getResources();
					ArrayList<String> options = new ArrayList<String>();
					// The label list is rebuilt on each tap but only used while the builder is
					// still null.
					for (int option : menuOptions)
					{
						options.add(resources.getString(option));
					}
					// the menu dialog is built once and reused
					if (menuBuilder == null)
					{
						menuBuilder = new AlertDialog.Builder(OverviewActivity.this, R.style.BrandedDialogStyle);
						CharSequence[] cs = options.toArray(new CharSequence[options.size()]);
						final ElvirixTabActivity parent = (ElvirixTabActivity) getParent();
						menuBuilder.setTitle(getResources().getString(R.string.menu_advanced));

						menuBuilder.setItems(cs, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// which is the tapped row, which indexes menuOptions in the same
								// order as the labels.
								int selected = menuOptions[which];
								if (selected == R.string.menu_status)
								{
									parent.showStatusSelector();
								}
								else if (selected == R.string.tabs_dc_title)
								{
									switchToElvirixTab(getResources().getString(R.string.TabNameDirectCall));
								}
								else if (selected == R.string.menu_shortdial)
								{
									Intent shortDialIntentNew = new Intent("com.easytalk.shortdail.pressed");
									// Sends tappedNum 0 through the service with the shortdial
									// action.
									shortDialIntentNew.putExtra("tappedNum", 0);
									Log.i(TAG, "send Easytalk ShortDial App Intent " + shortDialIntentNew.getExtras().get("tappedNum"));
									PTTService.getInstance().sendIntent(shortDialIntentNew, false);
								}
								else if (selected == R.string.menu_settings)
								{
									parent.openSettingsTestPasscode();
								}
								else if (selected == R.string.menu_about)
								{
									parent.openAboutDialog();
								}
								else if (selected == R.string.menu_logout)
								{
									// Logout and exit also finish this activity after the parent
									// acts.
									parent.logout();
									finish();
								}
								else if (selected == R.string.menu_exit)
								{
									parent.exit();
									finish();
								}
								dialog.dismiss();
							}
						});
					}
					// A second tap while the dialog is showing does nothing; otherwise the same
					// dialog is shown again.
					if (menuAPI33 == null)
					{
						menuAPI33 = menuBuilder.create();
					}
					else if (menuAPI33.isShowing())
					{
						return true;
					}
					menuAPI33.show();
				}
			}

			return true;
		}
	};

	/**
	 * Only broadcasts a mute request; the icon changes only when setSpeakerItem runs and reads the
	 * speaker property.
	 */
	View.OnTouchListener speakerButtonListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent motionEvent)
		{
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (pttService != null)
				{
					Intent intent = new Intent("android.intent.action.MUTE");
					intent.setPackage(PTTService.getInstance().getPackageName());
					sendBroadcast(intent);
				}
			}
			return true;
		}
	};

	/**
	 * index is a tab name sent as the "Open" extra; CLEAR_TOP with SINGLE_TOP brings an existing
	 * tab activity forward instead of stacking a new one.
	 */
	public void switchToElvirixTab(String index)
	{
		// start the Cells tab activity
		Intent intent = new Intent(OverviewActivity.getInstance(), ElvirixTabActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("Open", index);
		startActivity(intent);
	}

	public void setSpeakerItem()
	{
		if (pttService == null)
		{
			pttService = PTTService.getInstance();
		}
		final int icon;
		// When the internal-speaker property is true the speaker-off icon is shown, otherwise
		// speaker-on; repainting is skipped when the icon is unchanged.
		if (pttService.getClient().getBoolProperty("ptt.sound.internalspeaker", false))
		{
			icon = R.drawable.ic_branded_speaker_off;
		}
		else
		{
			icon = R.drawable.ic_branded_speaker_on;
		}
		if (speakerButton != null)
		{
			if (currentSpeakerIcon != icon)
			{
				currentSpeakerIcon = icon;
				final Drawable icon_drawable = getDrawable(icon);
				try
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							speakerButton.setBackground(icon_drawable);
						}
					});
				}
				catch (Exception e)
				{
					Log.e(TAG, "exception while trying to change icon " + e);
				}
			}
		}
	}

	/**
	 * Switches the parent to the group in the tapped slot; slots holding -1 or an id unknown to
	 * the group list do nothing, and any view other than button 1 or 2 is treated as button 3.
	 */
	View.OnClickListener groupChangeListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (pttService != null)
			{
				GroupDescriptor newGroup = null;
				if (v.getId() == button1.getId())
				{
					if (myLastCallGroupIds[0] >= 0 && pttService.getGroupListController().getMyGroup(myLastCallGroupIds[0]) != null)
					{
						newGroup = pttService.getGroupListController().getMyGroup(myLastCallGroupIds[0]).group;
					}
				}
				else if (v.getId() == button2.getId())
				{
					if (myLastCallGroupIds[1] >= 0 && pttService.getGroupListController().getMyGroup(myLastCallGroupIds[1]) != null)
					{
						newGroup = pttService.getGroupListController().getMyGroup(myLastCallGroupIds[1]).group;
					}
				}
				else
				{
					// button3
					if (myLastCallGroupIds[2] >= 0 && pttService.getGroupListController().getMyGroup(myLastCallGroupIds[2]) != null)
					{
						newGroup = pttService.getGroupListController().getMyGroup(myLastCallGroupIds[2]).group;
					}
				}
				if (newGroup != null)
				{
					ElvirixTabActivity parentActivity = (ElvirixTabActivity) getParent();
					parentActivity.switchGroup(newGroup.getGroupId());
				}
			}
		}
	};

	private final ServiceConnection serviceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Log.w(TAG, "onServiceDisconnected");
			pttService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			Log.e(TAG, "onServiceConnected");
			// The binder is cast to PTTService.LocalBinder, which holds only when the service runs
			// in this process.
			pttService = ((PTTService.LocalBinder) service).getService();

			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					if (pttService.isConnected())
					{
						Log.d(TAG, "service - connected");
					}
					else
					{
						Log.i(TAG, "service - disconnected");
					}
				}
			});

			// Registering with replyTo = mMessenger lets the service send messages to
			// IncomingHandler.
			mService = new Messenger(((PTTService.LocalBinder) service).getMessenger());
			try
			{
				// 1: register this client at the service
				Message msg = Message.obtain(null, PTTService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			}
			catch (Exception e)
			{
				Log.d(TAG, "exception while trying to register client");
			}

			// Views are refreshed only while the activity is between onResume and onPause.
			if (isVisible)
			{
				initializeButtons();

				String curGroup = (pttService.getCurrentGroup() != null) ? pttService.getCurrentGroup().getGroupName() : "";
				setGroupTitle(curGroup);
				setGroups(null);
				// PTT counts as active only when the status id is above 2 and the client reports
				// PTT active; example status 2 gives false whatever the PTT flag.
				boolean pttState = ((pttService.getClient().getStatusId() <= 2) || (pttService.getClient().isPttActive() == false)) ? false : true;
				setPTTActive(pttState);

			}
		}
	};
	Messenger mService = null;

	@SuppressLint("HandlerLeak")
	class IncomingHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			Log.d(TAG, "received message from PTTService " + msg.toString());
			Log.d(TAG, "requestType is " + requestType);
			switch (msg.what)
			{
				case PTTService.MSG_DISCONNECT:
					Log.d(TAG, "requestType is " + requestType + " therefore finish activity!");
					break;
				case PTTService.MSG_ON_DESTROY:
					Log.d(TAG, " finish activity!");
					finish();
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	/**
	 * Built during field initialization, so the no-argument Handler uses the looper of the thread
	 * constructing the activity.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

}
