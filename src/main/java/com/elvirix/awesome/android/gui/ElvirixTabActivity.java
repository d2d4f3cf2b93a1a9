/*
 * Runs the main tabbed screen of a push-to-talk client, with tabs for the user list, an optional
 * map, groups, chat, contacts and an optional overview. It binds to PTTService in onStart and
 * unbinds in onStop. When the service connects, the activity registers a connector listener, a
 * group-list listener, a packet handler and a Messenger, so the service can post screen, session,
 * permission and notification messages into IncomingHandler. Notification codes wait in the static
 * list PTTService.messagesToShow; triggerNotifyDialog shows the head of that list after a delay,
 * and each show handler removes its own entry. The on-screen PTT button, D-pad keys and a custom
 * menu dialog drive calls, status changes, group switches and the lone-worker function through the
 * service.
 */
package com.elvirix.awesome.android.gui;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.ClipboardManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.audio.AndroidAudioManager;
import com.elvirix.awesome.android.gui.chat.ChatActivityGroup;
import com.elvirix.awesome.android.gui.contacts.ContactListActivity;
import com.elvirix.awesome.android.gui.groups.GroupsActivity;
import com.elvirix.awesome.android.gui.history.HistoryActivity;
import com.elvirix.awesome.android.gui.map.MapActivity;
import com.elvirix.awesome.android.gui.preferences.SettingsActivity;

import de.zaldevex.telco.voip.api.PTTClientSocket;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTPacketHandler;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.groups.GroupListController;
import de.zaldevex.telco.voip.api.groups.GroupListListener;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.MyRequest;
import de.zaldevex.telco.voip.api.groups.SwitchGroupCallback;
import de.zaldevex.telco.voip.api.messaging.Chat;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTConfigureParameter;
import de.zaldevex.telco.voip.protocol.packets.PTTSwitchStatusMessage;
import de.zaldevex.telco.voip.protocol.packets.PTTSwitchStatusRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The constructor publishes the single live instance in INSTANCE and onDestroy clears it, so other
 * screens reach the activity through getInstance() and must expect null once it has been
 * destroyed.
 */
public class ElvirixTabActivity extends TabActivity{
	private final String TAG = getClass().getSimpleName();
	
	public static final int CONTACT_ACTIVITY = 11;
		
	/**
	 * Set only by the serviceConnection callbacks, or by the PTT touch listener as a fallback. It
	 * is null until the binding completes and again after a disconnect or null binding, which is
	 * why almost every method checks it first.
	 */
	private PTTService pttService = null;
	
	/**
	 * Assigned to this in onCreate and reassigned in exit if it is null; onStart builds the
	 * service Intent from it and setPlaybackIcon loads drawables through it.
	 */
	public Context mContext = null;
	/**
	 * True only while bindService in onStart has reported success; onStop resets it, so each start
	 * cycle binds again.
	 */
	private boolean serviceBound = false;
	/**
	 * True between onResume and onPause, or until moveToBackground. The delayed notification task
	 * and the connection-lost branch of the connector listener both check it before they touch the
	 * UI.
	 */
	private boolean isInForeground = false;
	/**
	 * Set by exit, and by switchToLoginDialog when it resets a started client's account; once it
	 * is set, a later disconnect no longer opens the login screen from the connector listener.
	 */
	private boolean loggedOff = false;
	/**
	 * Set only by exit. It stops switchToLoginDialog from starting the login screen, and it makes
	 * logout and kick disconnects return early.
	 */
	private boolean isExiting = false;
	
	/**
	 * Only read here: onPause and unlockOrientation request it again, which undoes the fixed
	 * orientation chosen by lockOrientation.
	 */
	private int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	/**
	 * Stays -1 until lockOrientation reads the display rotation; a value of -1 falls into the
	 * default branch of its switch, the same as ROTATION_0.
	 */
	private int reqRotation = -1;
	
	protected ClipboardManager clipboard;
	private Button pttButton;
	
	/**
	 * Mirrors the pressed state that the touch listener sets by hand, so onPause can still stop a
	 * call started from the on-screen button after the view's own pressed flag has cleared.
	 */
	private boolean buttonIsPressed = false;
	
	/**
	 * Both fields are refreshed from the service in onResume, just before they are copied into the
	 * extras of the device-specific activity.
	 */
	private volatile ClientDescriptor lastSpeaker = null;
	private volatile GroupDescriptor currentGroup = null;
	
	Messenger mService = null;
	
	private String myAlias;
	private String myStatusName;
	private String passcode;
	private ImageView playBackButton;
	/**
	 * Drawable id last applied to the playback button; 0 means none yet. setPlaybackIcon skips a
	 * request for the icon already shown.
	 */
	private int currentIcon = 0;
	private static ElvirixTabActivity INSTANCE = null;
	/**
	 * When false, onResume skips launching the device-specific screen once and then sets the flag
	 * back to true.
	 */
	public boolean showT620Activity = true;
	public boolean showOverviewActivity = true;
	
	// set when the contact tab was selected because no group was active
	private boolean correctTab = false;
	/**
	 * currentTab and currentTabId are written by the tab-change listener; currentTabId starts as
	 * an empty string, so the equals("overview") checks are safe before the first change.
	 */
	private int currentTab = 0;
	private String currentTabId = "";
	/**
	 * Limits the Bluetooth connect permission request to at most once per start cycle; onStop
	 * clears it.
	 */
	private boolean requestedBTPermission = false;
	
	/**
	 * Last non-empty group name given to setPTTButtonText; it is reused when that method is called
	 * with an empty name.
	 */
	private String currentGroupName ="";
	
	private AlertDialog.Builder menuBuilder = null;
	private AlertDialog menuAPI33 = null;
	
	/**
	 * String resource ids that run parallel to the menu labels, so a click index from the dialog
	 * maps back to a resource id.
	 */
	private int[] menuOptions;
	
	private AlertDialog.Builder loneWorkerBuilder = null;

	/**
	 * Constant false, so every log call guarded by it is compiled in but never runs.
	 */
	private static final Boolean debugLogging = false;
	private AlertDialog loneWorkerDialog = null;
	private CountDownTimer countDownTimer = null;
	private boolean countDownRunning = false;
	private boolean loneWorkerDialogVisible = false;
	/**
	 * True while the inactivity dialog from showActivityReminderDialog is up; the cancel message
	 * dismisses the dialog only when this is set.
	 */
	private boolean inactivityWarningIsActive;
	
	private ArrayAdapter menuAdapter  = null;
	private CharSequence[] items  = null;
	
	/**
	 * Set after the first registration and never cleared here; onStop uses it only to decide
	 * whether a failed unregister is logged.
	 */
	private boolean receiverRegistered = false;
	
	public ElvirixTabActivity()
	{
		// Runs before onCreate, so getInstance() can return an activity whose views do not exist
		// yet; updateServiceInfo guards on getInstance() for that reason.
		INSTANCE = this;
	}
	
	/**
	 * The view is looked up on the caller's thread and the visibility is applied on the UI thread,
	 * so the tab-change listener and other threads can call it.
	 */
	private void setVisibilityOfStatusBar(final int visibility) {
		final View statusbar = findViewById(R.id.layout_statusbar);
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				statusbar.setVisibility(visibility);				
			}
		});
	}
	
	private void setVisibilityOfPTTButton(final int visibility) {
		final View pttButton = findViewById(R.id.layout_buttonbar);
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				pttButton.setVisibility(visibility);				
			}
		});
	}
	
	/**
	 * PTTService.advancedView forces the tab bar to stay visible even when hide is requested.
	 */
	protected void setVisibilityOfTabWidget(boolean hide) {
		final int visibility;
		if (!hide || PTTService.advancedView) {
			visibility = TabWidget.VISIBLE;
		} else {
			visibility = TabWidget.GONE;
		}
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				getTabWidget().setVisibility(visibility);				
			}
		});
	}
	
	/**
	 * Forwards the group only when overview branding is on and the overview tab is current, which
	 * is the case in which OverviewActivity.getInstance() is expected to exist.
	 */
	public void updateGroupsInOverview(MyGroup group)
	{
		if(PTTService.currentBrandingOverview && currentTabId != null && currentTabId.equals("overview"))
		{
			OverviewActivity.getInstance().setGroups(group);
		}
	}
	
	public void showHistory() {
		Intent history = new Intent(this, HistoryActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a running history screen instead of stacking a second
		// one.
		history.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(history);
	}
	
	
	/**
	 * Resets the chat tab to the plain icon with no count before the service rebuilds its chats;
	 * updateChatTab later adds the unread count.
	 */
	private void initChats()
	{
		if (debugLogging) Log.d(TAG,"initialisation of chats");
		setTabResource(R.drawable.tab_icon_chat, chatTabIndex(), "");
		if (pttService!=null) {
			pttService.initChats();
		}
	}
	
	/** The map tab is there, at index 1, unless the build excludes it. */
	public boolean hasMapTab() {
		// Only the literal "false", ignoring case, keeps the map tab; any other value of the
		// resource excludes it. onCreate and the tab index helpers depend on this same test.
		return getResources().getString(R.string.exclude_map).equalsIgnoreCase("false");
	}
	
	private int chatTabIndex() {
		// The chat tab moves down by one when the map tab is excluded.
		return hasMapTab() ? 3 : 2;
	}
	
	/**
	 * Index 1 is the map tab because it is the second tab added in onCreate. The visibility values
	 * 0 and 8 are View.VISIBLE and View.GONE, chosen by the client's map permission; switchTab and
	 * switchTabPosition skip a GONE tab.
	 */
	private void toggleMap() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (pttService != null && hasMapTab()) {
					getTabHost().getTabWidget().getChildTabViewAt(1).setVisibility((pttService.getClient().isMapAllowed()) ? 0 : 8);
				}
			}
		});
	}
	
	/**
	 * Dispatches a queued notification code to its handler. The show handlers remove their own
	 * entry from PTTService.messagesToShow, so the next triggerNotifyDialog sees the following
	 * code at the head of the list.
	 */
	private void showNotificationDialog(int request)
	{
		Log.d(TAG,"showRequest " + request);
		switch(request)
		{
			case PTTService.MSG_SHOW_GROUP_REQUEST:
				showStoredGroupRequests();
				break;
			case PTTService.MSG_SHOW_GROUP_INVITATION:
				showGroupInvitation();
				break;
			case PTTService.MSG_SHOW_UPDATE:
				showUpdateNotification();
				break;
			case PTTService.MSG_SHOW_GPS_REMINDER:
				showGPSReminder();
				break;
			case PTTService.MSG_SHOW_ACTIVITY_REMINDER:
				showActivityReminderDialog();
				break;
			case PTTService.MSG_SHOW_LONE_WORKER_REMINDER:
				Log.d(TAG,"lone worker reminder show");
				showLoneWorkerDialog();
				break;
			case PTTService.MSG_CANCEL_LONE_WORKER_REMINDER:
				Log.d(TAG,"lone worker reminder cancel");
				// Clearing the static flag keeps onStart from reopening the lone-worker dialog on
				// the next start.
				PTTService.activeLoneWorkerCountdown = false;
				if(loneWorkerDialog != null)
				loneWorkerDialog.dismiss();
				break;
			case PTTService.MSG_STOP_LONE_WORKER_FUNCTION:
			{
				Log.d(TAG,"lone worker reminder cancel");
				if(loneWorkerDialog != null)
					loneWorkerDialog.dismiss();
				
				Log.i(TAG,"stop function showLoneWorker");
		    	PTTService.activeLoneWorkerCountdown = false;
		    	// Removes only the first matching entry; indexOf returns -1 when the code is not
		    	// queued, and the check skips the removal in that case.
		    	final int msgNr = PTTService.messagesToShow.indexOf(PTTService.MSG_STOP_LONE_WORKER_FUNCTION);
		    	if(msgNr>=0)
		    	{
		    		PTTService.messagesToShow.remove(msgNr);
		    	}
		    	toggleLoneWorkerFunction(false);
			}
				// falls through: the inactivity warning is closed as well
			case PTTService.MSG_CANCEL_ACTIVITY_REMINDER:
				Log.d(TAG,"SOS cancelActivityDialog is active " + inactivityWarningIsActive);
				// The static flag is cleared in every case, so onResume will not reopen the
				// inactivity dialog, even when no dialog is currently marked active.
				PTTService.activeInactivityWarning = false;
				if(inactivityWarningIsActive)
				{
					inactivityWarningIsActive = false;
					final int msgNr = PTTService.messagesToShow.indexOf(PTTService.MSG_CANCEL_ACTIVITY_REMINDER);
					if(msgNr>=0)
						PTTService.messagesToShow.remove(msgNr);
					if(dialog != null)
						dialog.dismiss();
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Holds the inactivity dialog so that onPause and the cancel message can dismiss it; onResume
	 * builds a new one when the warning is still pending.
	 */
	private AlertDialog dialog;
    /**
     * Marks the warning active, records loneWorkerActive at show time so the OK button acts on
     * that value, and drops its own queue entry. If the string format fails, the message stays
     * empty and the dialog is still shown.
     */
    private void showActivityReminderDialog()
    {
    	Log.d(TAG,"SOS showActivityDialog");
    	inactivityWarningIsActive = true;
    	final boolean loneWorkerWarning = PTTService.loneWorkerActive;
    	final int msgNr = PTTService.messagesToShow.indexOf(PTTService.MSG_SHOW_ACTIVITY_REMINDER);
    	if(msgNr>=0)
    	{
    		PTTService.messagesToShow.remove(msgNr);
    	}
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = "";
        try
    	{
            // The chosen string, lone-worker or plain inactivity text, gets the single format
            // argument "1"; a mismatched resource throws and is caught below.
            message = String.format(getResources().getString(loneWorkerWarning ? R.string.notification_lone_worker_warning : R.string.notification_inactivity_warning), String.valueOf(1));
    	}
    	catch (Exception e) {
    		Log.e(TAG,"String format did not match! " + R.string.notification_inactivity_warning);
    	}
        builder.setIcon(R.drawable.ic_branded_sos);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setTitle(getResources().getString(R.string.notification_inactivity_title));
        // Cancel and OK both remove the queue entry again, in case the code was queued a second
        // time while the dialog was showing.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
        	@Override
            public void onCancel(DialogInterface dialog)
        	{
              final int msgNr = PTTService.messagesToShow.indexOf(PTTService.MSG_SHOW_ACTIVITY_REMINDER);
              if(msgNr>=0)
      	    	{
              		PTTService.messagesToShow.remove(msgNr);
      	    	}
              dialog.dismiss();
            }
		});
        
        builder.setNeutralButton( getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener()
        {
        	@Override
        	  public void onClick(DialogInterface dialog, int which)
	          {
	        	  final int msgNr = PTTService.messagesToShow.indexOf(PTTService.MSG_SHOW_ACTIVITY_REMINDER);
	        	  if(msgNr>=0)
	      	    	{
	        		  PTTService.messagesToShow.remove(msgNr);
	      	    	}
	        	  // Only a lone-worker warning re-arms the service's inactivity timer when
	        	  // acknowledged; a plain inactivity warning just closes.
	        	  if(loneWorkerWarning && getService()!= null)
	        		  getService().scheduleInactivityTimer(true, true);
	              dialog.dismiss();
	          }
        });
        dialog = builder.create();
        dialog.show();
        Log.d(TAG,"dialog show");
    }
    
    /**
     * Sets activeLoneWorkerCountdown and loneWorkerDialogVisible before the dialog is built,
     * because setLoneWorkerCountdownTime updates the message only while the visible flag is true.
     * The dialog ignores touches outside it but can still be cancelled with back; its button turns
     * the lone-worker function off.
     */
    private void showLoneWorkerDialog()
    {
    	PTTService.activeLoneWorkerCountdown= true;
    	loneWorkerDialogVisible = true;
    	Log.d(TAG,"showLoneWorkerDialog");
    	String message = "";
    	final int msgNr = PTTService.messagesToShow.indexOf(PTTService.MSG_SHOW_LONE_WORKER_REMINDER);
    	if(msgNr>=0)
    	{
    		PTTService.messagesToShow.remove(msgNr);
    	}
    	loneWorkerBuilder = new AlertDialog.Builder(this);
        try
    	{
            message = getResources().getString(R.string.notification_lone_worker);
    	}
    	catch (Exception e) {
    		Log.e(TAG,"String format did not match! " + R.string.notification_lone_worker + " " + e);
    	}
        loneWorkerBuilder.setIcon(R.drawable.ic_branded_lone_worker);
        loneWorkerBuilder.setMessage(message);
        loneWorkerBuilder.setCancelable(true);
        loneWorkerBuilder.setTitle(getResources().getString(R.string.notification_lone_worker_title));
        loneWorkerBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
        	@Override
            public void onCancel(DialogInterface dialog)
        	{
              PTTService.activeLoneWorkerCountdown = false;
              final int msgNr = PTTService.messagesToShow.indexOf(PTTService.MSG_SHOW_LONE_WORKER_REMINDER);
              if(msgNr>=0)
      	    	{
              		PTTService.messagesToShow.remove(msgNr);
      	    	}
              loneWorkerDialogVisible = false;
              loneWorkerDialog.dismiss();
            }
		});
        
        loneWorkerBuilder.setNeutralButton(getResources().getString(R.string.session_dialog_stop), new DialogInterface.OnClickListener()
        {
        	@Override
        	  public void onClick(DialogInterface dialog, int which)
	          {
	        	  int msgNr = PTTService.messagesToShow.indexOf(PTTService.MSG_SHOW_LONE_WORKER_REMINDER);
	        	  if(msgNr>=0)
	      	    	{
	        		  PTTService.messagesToShow.remove(msgNr);
	      	    	}
	        	  // Stopping sensors through toggleLoneWorkerFunction also hides the lone-worker
	        	  // icon on the UI thread.
	        	  toggleLoneWorkerFunction(false);
	        	  loneWorkerDialogVisible = false;
	        	  loneWorkerDialog.dismiss();
	          }
        });
        loneWorkerDialog = loneWorkerBuilder.create();
        loneWorkerDialog.setCanceledOnTouchOutside(false);
        Log.d(TAG,"lone worker countdown set");
        // Fills in the remaining SOS seconds before show, so the first frame already reads "text:
        // N s"; countdownReceiver updates it afterwards. PTTService.getInstance() must be non-null
        // here.
        setLoneWorkerCountdownTime(PTTService.getInstance().getRemainingSOSTime());
        loneWorkerDialog.show();
        Log.d(TAG,"dialog show");
    }
    
    
    /**
     * Null before construction and after onDestroy.
     */
    public static ElvirixTabActivity getInstance() {
		return INSTANCE;
	}
    
    /**
     * Reads alias and status from the client and writes "alias: status" into the status bar on the
     * UI thread. Status id 5 is shown as "OK"; any other id shows its own name. When the service
     * is not connected, it shows the connection-lost name and switches to the login screen with
     * kicked set. Nothing happens while the client descriptor is missing.
     */
    private void updateServiceInfo() {
    	if (getInstance()==null) {
    		return; // isn't loaded
    	}
    	
    	if(pttService != null && pttService.getClient() != null && pttService.getClient().getClientDescriptor() != null) {
    		myAlias = pttService.getClient().getClientDescriptor().alias;
    		
    		if (pttService.isConnected()) {
				StatusDescriptor status = pttService.getClient().getStatusDescriptor();
				
				if(debugLogging) Log.i(TAG,"service is connected and status changed " + status.statusId);
				
				if (status.statusId == 5) {
					myStatusName = "OK";
				} else {
					myStatusName = status.name;
				}	
			} else {
				if(debugLogging) Log.i(TAG,"service is disconnected");
				myStatusName = StatusDescriptor.STATUS_CONNECTION_LOST.name;
				// Finishes this activity and starts the login screen, but the status-bar update
				// below is still posted to the finishing activity.
				switchToLoginDialog(true, false);
			}
    		
    		getInstance().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try
					{
						final TextView statusbar = (TextView)findViewById(R.id.statusbar_text);
						final String setString = (myAlias + ": " + myStatusName);
						statusbar.setText(setString);
						
						// With no last speaker, the user's own alias is shown in a transparent
						// color. The listed branding types use the theme text color and all others
						// use light gray 0xFFCCCCCC.
						if (PTTService.getInstance().lastSpeaker==null) {
							setLastSpeaker(myAlias, Color.TRANSPARENT);
						} else if (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH)|| AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT)|| AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM) || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_MAGAL_OVERVIEW)|| AndroidPTTClient.clientType().equals(PTTClientType.BRAND_GO_TS_OVERVIEW)) {
							setLastSpeaker(PTTService.getInstance().lastSpeaker.alias, getResources().getColor(R.color.colorText));
						} else {
							setLastSpeaker(PTTService.getInstance().lastSpeaker.alias, 0xFFCCCCCC);
						}
						// The group name goes onto the PTT button only while connected with a
						// current group, so a disconnected screen keeps the previous text.
						if (pttService != null && pttService.isConnected() && pttService.getGroupListController() != null && pttService.getGroupListController().getCurrentMyGroup() != null ){
							setPTTButtonText(pttService.getCurrentGroup().getGroupName());
						}
					}
					catch(Exception e)
					{
						Log.w(TAG, e);
					}
				}
			});
    		UserlistActivity.getInstance().rebuildUserList();
    		Log.d(TAG, "myStatus is " + myStatusName);
    	}
    }
	
	/**
	 * Adds up the unread counts of all open chats, skipping null entries. For example, chats with
	 * 3 and 2 unread messages give the unread icon and the title " *5"; a total of zero restores
	 * the plain icon and an empty title.
	 */
	public void updateChatTab() {
		if(pttService == null) {
			if (debugLogging) Log.i(TAG,"can not update tabtitle, service is null");
			return;
		}
		int unreadMessages = 0;
		Enumeration<Chat> chatList = pttService.getOpenChats().elements();
		while (chatList.hasMoreElements()) {
			Chat current = chatList.nextElement();
			if(current == null) continue;
			unreadMessages = unreadMessages + current.getUnreadCount();
		}
		
		if (unreadMessages != 0) {
			setTabResource(R.drawable.tab_icon_chat_unread, chatTabIndex(), " *" + unreadMessages);
		} else {
			setTabResource(R.drawable.tab_icon_chat, chatTabIndex(), "");
		}
		
		if (debugLogging) Log.i(TAG,"updating Chat Tab Title, " + unreadMessages + " unread messages");
	}
	
	/**
	 * Compares class names against the running services. On newer platforms getRunningServices
	 * reports only the caller's own services, which is enough to find PTTService.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reopens the lone-worker dialog if a countdown is active or a reminder is queued, then binds
	 * to the service and schedules the head of the notification queue. When the queue is empty, it
	 * shows stored group requests directly. The listed device models also keep the screen on.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		if(PTTService.activeLoneWorkerCountdown || (PTTService.messagesToShow.size()>0 && PTTService.messagesToShow.contains(PTTService.MSG_SHOW_LONE_WORKER_REMINDER)))
		{
			if(!loneWorkerDialogVisible)
			{
				Log.d(TAG,"showLoneWorkerDialog " + PTTService.activeLoneWorkerCountdown);
				showLoneWorkerDialog();
			}
			setLoneWorkerVisibility(true);
			registerLoneWorkerCountdownReceiver();
		}
		
		if(!serviceBound) {
			Log.d(TAG,"serviceConnection bindService " + serviceConnection + " application " + getApplication() + " is running " + isMyServiceRunning(PTTService.class));
			// Without a running service nothing can bind, so the user is sent to login with the
			// configuration reset; binding is still attempted below.
			if (!isMyServiceRunning(PTTService.class)) {
				switchToLoginDialog(false, true);
			}
			Intent serviceIntent = new Intent(mContext, PTTService.class);
			// Flags 0 means no BIND_AUTO_CREATE, so the service is not started by this call;
			// onServiceConnected fires only once the service exists.
			serviceBound = getApplication().bindService(serviceIntent, serviceConnection, 0);
			Log.d(TAG,"serviceConnection bindService was sufficient " + serviceBound);
		}
		
		if(PTTService.messagesToShow != null && PTTService.messagesToShow.size()>0)
		{
			Log.d(TAG,"showRequest triggerNotifyDialog Celllstab " + PTTService.messagesToShow);
			// Waits 3000 ms so that this screen is resumed (isInForeground true) before the dialog
			// code runs; otherwise the task shows nothing.
			triggerNotifyDialog(PTTService.messagesToShow.get(0), 3000);
		}
		else if(PTTService.getInstance() != null && PTTService.getInstance().getStoredRequests() != null && PTTService.getInstance().getStoredRequests().size()>0)
		{
			showStoredGroupRequests();
		}
		if((Build.MODEL.equals("LORDATIA-TM7") || Build.MODEL.equals("TM7") || Build.MODEL.equals("TM-7") || Build.MODEL.equals("TM-7PLUS"))) // for tm7 just set screen always on
		{
			if(getWindow() != null)
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	public PTTService getService() {
		return pttService;
	}
	
	/**
	 * Closes the menu, unregisters the countdown receiver and saves the current tab. It then
	 * removes the connector and group listeners and sends MSG_UNREGISTER_CLIENT with mMessenger,
	 * so the service stops posting to this activity, before unbinding.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if(menuAPI33 != null)
		{
			menuAPI33.dismiss();
		}
		
		if(countdownReceiver != null)
		{
			try
			{
				// Throws IllegalArgumentException when the receiver was never registered; the
				// exception is caught and logged only if registration had happened.
				unregisterReceiver(countdownReceiver);
			}
			catch (Exception e) {
				if(receiverRegistered)
				Log.e(TAG,"countdown could not be unregistered " + e);
			}
		}
		
		if(debugLogging) Log.i(TAG,"ElvirixTabActivity onStop");
		
		saveCurrentTab();
	
		if (serviceBound) {
			if (pttService!=null) {
				try {
					pttService.getClient().removeConnectorListener(connectorListener);
					pttService.getGroupListController().removeListner(groupListListener);
					Message msg = Message.obtain(null, PTTService.MSG_UNREGISTER_CLIENT);
		            // replyTo identifies this activity's Messenger, matching the one sent with
		            // MSG_REGISTER_CLIENT in onServiceConnected.
		            msg.replyTo = mMessenger;
		            mService.send(msg);
				} catch (Exception e) {
					Log.e(TAG,"Exception while trying to unregister " + e);
				}
	        } else if(debugLogging){
	        	Log.d(TAG,"pttService is null while calling ElvirixTabActivity.onStop()");
	        }
		}
		
		Log.d(TAG,"serviceConnection unbindService " + serviceConnection + " application " + getApplication());
		getApplication().unbindService(serviceConnection);
		serviceBound = false;
		
		requestedBTPermission = false;
	}
	
	/**
	 * Dismisses the inactivity dialog, which onResume reopens if still flagged, and restores the
	 * saved orientation. A call started from the on-screen button is stopped so it does not
	 * continue without its UI. When the client's noKeyGuard property is set, the keyguard is
	 * disabled.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(dialog != null)
			dialog.dismiss();
		if(debugLogging) Log.i(TAG,"ElvirixTabActivity onPause");
		if(pttService != null && pttService.getClient() != null) {
			setRequestedOrientation(savedOrientation);
			if (pttButton!=null && (pttButton.isPressed() || buttonIsPressed)) {
				if(debugLogging) Log.d(TAG,"pttCall was initiated via onScreenButton, button is pressed, therefore stop calls onPause");
				pttService.stopCall(false);
			}
			//keyguard
			if(pttService.getClient().getBoolProperty("ptt.app.to.noKeyGuard"))
			{
				if(debugLogging) Log.i(TAG, "OnSharedPreferencesChanged turned KeyGuard off");
				// PTTService.mL guards the lazy creation, so one shared KeyguardLock is made and
				// reused for every later pause.
				if(!PTTService.mL)
				{
					PTTService.mKeyGuardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
					PTTService.mLock = PTTService.mKeyGuardManager.newKeyguardLock("ElvirixTabActivity");
					PTTService.mL = true;
				}
				PTTService.mLock.disableKeyguard();
				PTTService.flagsset = false;
				PTTService.nKstatus = pttService.getClient().getBoolProperty("ptt.app.to.noKeyGuard");
			}
		}
		isInForeground = false;
	}

	/**
	 * Reopens a pending inactivity warning first. Without a service instance it goes to login and
	 * returns, leaving isInForeground false. The listed devices get their own activity; other
	 * devices on Android 12 or later are asked once for Bluetooth connect permission. Finally it
	 * marks the screen as in the foreground and repaints a call that is still active.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if(PTTService.activeInactivityWarning || (PTTService.messagesToShow.size()>0 && PTTService.messagesToShow.contains(PTTService.MSG_SHOW_ACTIVITY_REMINDER)))
		{
			Log.d(TAG,"showActivityReminder " + PTTService.activeInactivityWarning + " msg ");
			showActivityReminderDialog();
		}
		
		if(PTTService.getInstance() == null)
		{
			switchToLoginDialog(false, true);
			return;
		}
		
		if(PTTService.getInstance() != null && PTTService.getInstance().getClient().getBoolProperty("hidden_interface", false))
		{
			moveToBackground();
		}
		if(PTTService.deviceT620 || Build.MODEL.equalsIgnoreCase("HF") || PTTService.deviceTE300K)
		{
			if(showT620Activity)
			{
				// The device-specific screen is started only when it does not exist or lacks
				// window focus; SINGLE_TOP reuses an instance already on top.
				if(T620Activity.getInstance() == null || !T620Activity.getInstance().hasWindowFocus())
				{
					Intent t620activity = new Intent(this, T620Activity.class);
					t620activity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					lastSpeaker = PTTService.getInstance().getLastSpeaker();
					currentGroup = PTTService.getInstance().getCurrentGroup();
					if(lastSpeaker != null)
						t620activity.putExtra("lastSpeaker", lastSpeaker.alias);
					if(currentGroup != null) {
						t620activity.putExtra("currentGroup", currentGroup.getGroupName());
					}
					startActivity(t620activity);
				}
			}
			else
				showT620Activity = true;
		}
		else
		{
			Log.e(TAG,"onResume " + requestedBTPermission);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !requestedBTPermission && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
			{
				requestedBTPermission = true;
				// The request code is only a tag for the permission result; the permission is
				// asked once per start cycle through requestedBTPermission.
				requestPermissions(new String[] { Manifest.permission.BLUETOOTH_CONNECT}, 214377);
			}
		}
		if(debugLogging) Log.i(TAG,"ElvirixTabActivity onResume");
		isInForeground = true;
		PTTService.easytalkShortdialForeground = false;
		
		setVolumeControlStream(AndroidAudioManager.audioStream);
		if(PTTService.colorButton)
		{
			showCallingState(PTTService.colorButton);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}
	
	public boolean isInForeground() {
		return isInForeground;
	}
	
	/**
	 * moveTaskToBack(true) moves the whole task whether or not this is its root; the flag is
	 * cleared here because onPause may come later.
	 */
	public void moveToBackground() {
		moveTaskToBack(true);
		isInForeground = false;
	}
	
	/**
	 * Pads the content view by the navigation and status bar insets and consumes them, so child
	 * views do not apply them again. It then chooses the layout, sizes the PTT button, adds the
	 * tabs in a fixed order and installs the tab and view listeners. Finally it handles the launch
	 * intent as if it had just arrived.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		getWindow().getDecorView();
	    super.onCreate(savedInstanceState);
	    View view = findViewById(android.R.id.content);
	    ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars() | WindowInsetsCompat.Type.statusBars());

			view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
			return WindowInsetsCompat.CONSUMED;
		});
	    if (PTTService.getInstance()!= null && PTTService.getInstance().getClient().getBoolProperty("hidden_interface", false))
	    {
	    	moveToBackground();
	    }
	    
	    // The benchmark list must exist before the PTT touch listener or showCallingState runs,
	    // since both append to it without a null check.
	    benchmark = new ArrayList<benchValue>(0);
	    
	    if(debugLogging) Log.d(TAG,"ElvirixTabActivity created");
	        
	    mContext = this;

	    boolean useCircularLayout = false;
	    final int layoutId;
	    
	    // The device-specific layout always counts as circular and never gets the fixed button
	    // size below.
	    if (PTTService.deviceTE320) {
	    	layoutId= R.layout.elvirix_te320;
	    	useCircularLayout = true;
	    } else {
	    	layoutId = R.layout.elvirix;
	    }
	    setContentView(layoutId);
	    
	    setVolumeControlStream(AndroidAudioManager.audioStream);
	    
	    pttButton = (Button)findViewById(R.id.button_ptt);
	    pttButton.setOnTouchListener(pttButtonListener);
	    
	    if (PTTService.deviceTE320) {
	    	// On that device the PTT button is driven by the D-pad center key through
	    	// pttButtonKeyListener, as well as by touch.
	    	pttButton.setOnKeyListener(pttButtonKeyListener);
	    }
	    
	    //do not apply layout change if branding is not easytalk
	    if (PTTService.currentBrandingEasytalk) {
	    	// Model names are matched with String.matches against the lowercased model, so a plain
	    	// entry must equal the whole name. Entries ending in the .*? pattern accept any suffix
	    	// after their prefix.
	    	String [] modelArray = {"ur7_row", "pnc 370", "r610", "tk1000", "r720", "tm-7plus", "r887\\Q\\E.*?\\Q\\E", "r881\\Q\\E.*?\\Q\\E", "rp350"};
	    	String model = Build.MODEL.toLowerCase();
	    	// The bound 9 is the array length, so adding a model means changing both.
	    	for (int i = 0; i < 9; i++) {
	    		if (model.matches(modelArray[i])) {
	    			useCircularLayout = true;
	    		}
	    	}
	    }
	    
	    if (!useCircularLayout && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Round screens count as circular only on API 23 or later, where
			// Configuration.isScreenRound exists.
			useCircularLayout = getResources().getConfiguration().isScreenRound();
		}
	    Log.d(TAG,"smallScreen "+useCircularLayout);
	    // Converts 100 dp to pixels; at a display density of 2.0 this gives 200 px.
	    int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
	    
    	if (!useCircularLayout)
    	{
		    ViewGroup.LayoutParams params = pttButton.getLayoutParams();
    	    // In landscape, where the rotation value is 1 or 3, the button's width is fixed
    	    // instead of its height.
    	    if (getWindowManager().getDefaultDisplay().getRotation() % 2 == 0) { //Display.getRotation() for portrait should return 0 or 2
    	        params.height = size;
    	    } else {
    	        params.width = size;
    	    }
    	    pttButton.setLayoutParams(params);
	    }
	    if(AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_JORDAN) || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_JORDAN2))
	    {
	    	pttButton.setBackgroundColor(0xFFCCCCCC);
	    }
	    View menuButton = findViewById(R.id.button_menu);
	    menuButton.setOnTouchListener(menuButtonListener);
	    
	    playBackButton = (ImageView)findViewById(R.id.playback_button);
		playBackButton.setOnTouchListener(playbackButtonListener);
	    Resources res = getResources();
	    TabHost tabHost = getTabHost();
	    
	    // Tab order is userlist, optional map, groups, chat, contacts, optional overview. The
	    // indices used elsewhere (1 in toggleMap, chatTabIndex for chat) follow this insertion order.
	    Intent userListIntent = new Intent().setClass(this, UserlistActivity.class);
	    // Tab tags come from string resources. switchTabByTag, the contacts check in the PTT touch
	    // listener and the fallback in onServiceConnected all match against these same tags.
	    tabHost.addTab(tabHost.newTabSpec(getResources().getString(R.string.TabNameUserlist)).setIndicator("", res.getDrawable(R.drawable.tab_icon_userlist)).setContent(userListIntent));
	    
	    if (hasMapTab()){
		    Intent mapIntent = new Intent().setClass(this, MapActivity.class);
		    tabHost.addTab(tabHost.newTabSpec( getResources().getString(R.string.TabNameMap))
		                .setIndicator("",res.getDrawable(R.drawable.tab_icon_map))
		                .setContent(mapIntent));
	    }	    		    		    		    
		    
	    Intent groupsIntent = new Intent().setClass(this, GroupsActivity.class);
	    tabHost.addTab(tabHost.newTabSpec(getResources().getString(R.string.TabNameGroups))
		                .setIndicator("",res.getDrawable(R.drawable.tab_icon_groups))
		                .setContent(groupsIntent));
	    
	    Intent chatIntent = new Intent().setClass(this, ChatActivityGroup.class);
	    // The chat tab is added without an icon; initChats and updateChatTab set it later through
	    // setTabResource.
	    tabHost.addTab(tabHost.newTabSpec(getResources().getString(R.string.TabNameChat))
		                .setIndicator("").setContent(chatIntent));
	    Intent contactsIntent = new Intent().setClass(this, ContactListActivity.class);
	    tabHost.addTab(tabHost.newTabSpec(getResources().getString(R.string.TabNameDirectCall))
		                .setIndicator("",res.getDrawable(R.drawable.tab_icon_contacts))
		                .setContent(contactsIntent));
	    if(PTTService.currentBrandingOverview)
	    {
		    Intent overviewIntent = new Intent().setClass(this, OverviewActivity.class);
		    // The literal tag "overview" is what every overview check in this class compares
		    // currentTabId against.
		    tabHost.addTab(tabHost.newTabSpec("overview")
		    			.setIndicator("",res.getDrawable(R.drawable.tab_icon_branded))
		    			.setContent(overviewIntent));
	    }
	    	    	    
	    // Has an effect only if pttService is already set; otherwise the status bar is filled once
	    // the service connects.
	    updateServiceInfo();
	    // listener used to change view layout depending on selected tab
	    tabHost.setOnTabChangedListener( 
	    	new TabHost.OnTabChangeListener() { 
		    	@Override 
		    	public void onTabChanged(String tabId) {
		    		if (debugLogging) Log.i(TAG,"tab changed");
		    		
		    		// Records the index and tag, then hides the status bar, tab bar and PTT button
		    		// on the overview tab. With currentBrandingJordan, the selected tab gets the
		    		// color #54B8E9 and all others black.
		    		currentTab = getTabHost().getCurrentTab();
		    		currentTabId = tabId;
		    		int tabVisibility = (tabId.equals("overview")) ? View.GONE : View.VISIBLE;
		    		setVisibilityOfStatusBar(tabVisibility);
		    		setVisibilityOfTabWidget(tabVisibility == View.GONE); // hide tabbar if overview is shown
		    		setVisibilityOfPTTButton(tabVisibility);
		    		if(PTTService.currentBrandingJordan)
		    		{
		    			for(int allTabs=0; allTabs<getTabHost().getTabWidget().getTabCount(); allTabs++)
		    			{
		    				if(allTabs == currentTab)
		    				{
		    					Log.d(TAG,"currentTab selected color");
		    					getTabHost().getTabWidget().getChildAt(currentTab).setBackgroundColor(Color.parseColor("#54B8E9")); // set color
		    				}
		    				else
		    					getTabHost().getTabWidget().getChildAt(allTabs).setBackgroundColor(Color.BLACK); // unselected
		    			}
		    		}
		    	}
	    	}
	    );
	    if(PTTService.currentBrandingJordan)
	    {
	    	for(int i=0;i<getTabHost().getTabWidget().getTabCount();i++)
		    {
	    		// Clears each indicator's default background so the colors set in the tab listener
	    		// are not drawn over a selector.
	    		getTabHost().getTabWidget().getChildTabViewAt(i).setBackgroundDrawable(null);
		    }
	    }

	    // A long press on the chat tab while it is already current calls back(false) on the chat
	    // group when the service has a chat id other than 0. Returning true consumes the press;
	    // false leaves normal tab handling.
	    getTabWidget().getChildAt(chatTabIndex()).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View tabView) {
				if (currentTab==getTabHost().getCurrentTab()) {
					if (debugLogging) Log.i(TAG,"chat tab clicked while active");
					if (ChatActivityGroup.group!=null) {
						if (PTTService.getInstance().getChat()!=0) ChatActivityGroup.group.back(false);
					}
					return true;
				}
				return false;
			}
		});
	    // Handles the launch intent's extras in the same way as intents delivered later.
	    onNewIntent(getIntent());
	    clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
	    View statustext = findViewById(R.id.statusbar_text);
	    statustext.setOnClickListener(showStatusSelector);
	}
	
	@Override
	public void onNewIntent(final Intent intent) {
		// An ActiveChat extra selects a chat and opens the chat tab; an Open extra opens the tab
		// with that tag. Both tab switches wait 50 ms on a Handler of the calling thread.
		Bundle extras = intent.getExtras();
		if (extras!=null) {
			if (debugLogging) Log.d(TAG,"ChatA setChat extras "+intent);
			if (extras.containsKey("ActiveChat")) {
				// Group chats keep the positive id and direct chats are negated, matching
				// startChat. For example, ActiveChat 7 with GroupChat false gives id -7.
				long id = (extras.getBoolean("GroupChat")) ? extras.getInt("ActiveChat") : -extras.getInt("ActiveChat");
		    	if (getService()!=null) {
		    		getService().setChat(id);	    		
		    	}
				new Handler().postDelayed(new Runnable() {
			    	@Override
					public void run() {
			    		if (debugLogging) Log.d(TAG,"Chat setChat id "+id);
			    		ElvirixTabActivity.this.switchTab(chatTabIndex());
			    	}
			    }, 50);
			} else if (extras.containsKey("Open")) {
				final String tabName = extras.getString("Open");
			 	showOverviewActivity = false;
				new Handler().postDelayed(new Runnable() {
			    	@Override
					public void run() {
						ElvirixTabActivity.this.switchTabByTag(tabName);
			    	}
			    }, 50);
		    }
		}
	}
	
	
	
	/**
	 * An empty name reuses the last remembered group name, and any other name is remembered. For
	 * example, after "Team A", a call with "" shows "Team A" again. A " (muted)"-style suffix is
	 * added when AndroidAudioManager.internalspeaker is set.
	 */
	public void setPTTButtonText(String gName) {
		if (gName.equalsIgnoreCase("")) gName = currentGroupName;
		else currentGroupName=gName;
		
		if (AndroidAudioManager.internalspeaker) {
			gName+=" (" + getString(R.string.button_ptt_muted) + ")";
		}
		final String text = gName;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The button is looked up again on the UI thread, so the field always points at
				// the view in the current layout.
				pttButton = (Button)findViewById(R.id.button_ptt);
				pttButton.setText(text);
			}
		});
	}
	
	/**
	 * Changes views directly, so it must run on the UI thread. When active, it shows the on text
	 * and a highlight: cyan with currentBrandingJordan, green otherwise, or a framed drawable for
	 * the listed branding types. When inactive, the text comes from setPTTButtonText, which posts,
	 * so the text change lands after the background change.
	 */
	public void showCallingState(boolean active) {
		benchmark.add(new benchValue(System.currentTimeMillis(),"showCallingState started"));
		if (debugLogging) Log.i(TAG,"ShowCallingState");

		Button pttButton = (Button) findViewById(R.id.button_ptt);
		benchmark.add(new benchValue(System.currentTimeMillis(),"button found"));
		if(active) {
			pttButton.setText(getString(R.string.button_ptt_on));
			int color;
			if(PTTService.currentBrandingJordan)
			{
				color = Color.CYAN;
			}
			else
			{
				color = Color.GREEN;
			}
			if (PTTService.currentBranding.equals(PTTClientType.BRAND_EASYTALK_UH)|| PTTService.currentBranding.equals(PTTClientType.BRAND_EASYTALK_YT)|| PTTService.currentBranding.equals(PTTClientType.BRAND_EASYTALK_CELLCOM) || PTTService.currentBranding.equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) || PTTService.currentBranding.equals(PTTClientType.BRAND_EASYTALK_MAGAL_OVERVIEW) || PTTService.currentBranding.equals(PTTClientType.BRAND_GO_TS_OVERVIEW)) {
				pttButton.setBackground(getResources().getDrawable(R.drawable.frame_background_active_ptt));
			} else {
				pttButton.setBackgroundColor(color);				
			}
			if(PTTService.currentBrandingOverview && currentTabId != null && currentTabId.equals("overview"))
			{
				OverviewActivity.getInstance().setPTTButton(true);
			}
		} else {
			// Falls back to the no-group text when the service is missing, disconnected or has no
			// current group.
			if (pttService!=null && pttService.isConnected() && pttService.getGroupListController().getCurrentMyGroup() != null ){
				setPTTButtonText(pttService.getCurrentGroup().getGroupName());
			} else {
				setPTTButtonText(getString(R.string.group_no_group));
			}
			if (PTTService.currentBrandingEasytalk) {
				pttButton.setBackground(getResources().getDrawable(R.drawable.frame_background_black));
			} else {
				pttButton.setBackgroundColor(0xFFCCCCCC);
			}
			
			if(PTTService.currentBrandingOverview && currentTabId != null && currentTabId.equals("overview"))
			{
				OverviewActivity.getInstance().setPTTButton(false);
			}
		}
		benchmark.add(new benchValue(System.currentTimeMillis(),"button colored"));
	}
	
	/**
	 * Posts the service call to a Handler on the current thread, so the touch event returns before
	 * the call starts. The second benchmark entry is recorded even without a service.
	 */
	public void startCall() {
		if (pttService!=null) {
			benchmark.add(new benchValue(System.currentTimeMillis(),"startCall started"));
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					pttService.startCall(true);
				}
			});
		}
		benchmark.add(new benchValue(System.currentTimeMillis(),"startCall finished"));
	}
	
	public void stopCall() {
		
		if (pttService!=null) {	
			new Handler().post(new Runnable() {
					@Override
					public void run() {
						// Ending a call goes through toggleCall(true) rather than the service's
						// stopCall.
						pttService.toggleCall(true);
				}
			});
		}
	}
	
	/**
	 * Direct chats are keyed by the negative user id, so user 42 becomes chat -42. A missing chat
	 * is created with the handler for message type (3, 1) and stored. The service's current chat
	 * is then set and the chat tab opened; if creation throws, nothing changes.
	 */
	public void startChat(ClientData contact) {
		if (contact==null) return;
		if (pttService==null) return;
		long chatId = -contact.getUserId();
		Chat chat = pttService.getOpenChats().get(chatId);
		if (chat==null) {
			try {
				chat = new Chat(pttService.getClient(), contact.getDescriptor());
				chat.setTypeHandler(pttService.getMessageTypeHandler(new MessageType(3, 1)));
				pttService.getOpenChats().put(chat.getChatId(), chat);
			} catch (Exception e) {
				Log.e(TAG, "failed to start chat ", e);
				return;
			}
		}
		pttService.setChat(chatId);
		switchTab(chatTabIndex());
	}
	
	/**
	 * tabId is a tab index, not a tag. The icon is set as the background of the indicator's
	 * android.R.id.icon view, and the title is set on its android.R.id.title view.
	 */
	public void setTabResource(final int newResID, final int tabId, final String newTitle) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getTabHost().getTabWidget().getChildTabViewAt(tabId).findViewById(android.R.id.icon).setBackgroundResource(newResID);
				TextView tv = (TextView)getTabHost().getTabWidget().getChildTabViewAt(tabId).findViewById(android.R.id.title);
				tv.setText(newTitle);
			}
		});
	}
	
	/**
	 * Does nothing unless PTTService.display is set. currentIcon is updated before the UI post, so
	 * a quick repeat of the same icon is skipped even before it is drawn.
	 */
	public void setPlaybackIcon(final int icon)
	{
		if(!PTTService.display) return;
		if(playBackButton != null && currentIcon != icon)
		{
			currentIcon = icon;
			try {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						playBackButton.setImageDrawable(mContext.getResources().getDrawable(icon));
					}
				});
			} catch (Exception e) {
				Log.e(TAG, "exception while trying to change icon "+ e);				
			}
		}
	}
	
	/**
	 * A GONE tab, such as a map tab hidden by toggleMap, is refused; visibility is read on the
	 * calling thread.
	 */
	public void switchTab(final int newtab) {
		if (getTabHost().getTabWidget().getChildTabViewAt(newtab).getVisibility()==View.GONE) return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getTabHost().setCurrentTab(newtab);
			}
		});
	}
	
	public void switchTabByTag(final String tab) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getTabHost().setCurrentTabByTag(tab);
				// currentTabId is set here as well, since setting the tag that is already current
				// does not fire the tab-change listener.
				currentTabId = tab;
			}
		});
	}
	
	/**
	 * Steps from currentTab. An index out of range wraps to 0, and a hidden tab is skipped
	 * forward. With 5 tabs, +1 from tab 4 gives 5, which wraps to 0; -1 from tab 2 with tab 1
	 * hidden lands on 1, steps on to 2, and stays put.
	 */
	public void switchTabPosition(int direction) {
		int newTabPos = currentTab+direction;
		while (true) {
			if (newTabPos<0 || newTabPos>=getTabHost().getTabWidget().getTabCount() || getTabHost().getTabWidget().getChildTabViewAt(newTabPos).getVisibility()==View.GONE) {
				if (newTabPos<0 || newTabPos>=getTabHost().getTabWidget().getTabCount()) {
					newTabPos = 0;
				} else {
					newTabPos++;
				}
			} else {
				break;
			}
		}
		switchTab(newTabPos);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater mi = getMenuInflater();
		
		// A client type id of 10 gets the trimmed menu, whose first item toggles the speaker;
		// every other case, including a missing service, gets the full menu.
		if (pttService==null || pttService.getClient()==null || pttService.getClient().getClientType().getId() != 10) {
			mi.inflate(R.menu.main_menu, menu);
		} else {
			mi.inflate(R.menu.main_menu_trim, menu);
			MenuItem item = menu.getItem(0);
			if (pttService!=null && item != null) {
				if (pttService.getClient().getBoolProperty("ptt.sound.internalspeaker", false)) {
					item.setIcon(R.drawable.menu_speaker);
					item.setTitle(getString(R.string.menu_external_speaker));
				} else {
					item.setIcon(R.drawable.menu_internal);
					item.setTitle(getString(R.string.menu_internal_speaker));
				}
			}
			
		}
	
		return true;
	}
	
	@Override
	public void openOptionsMenu()
	{
		// On screens larger than LARGE, such as XLARGE, the size bucket of the shared
		// Configuration is lowered to LARGE only for the super call and then restored, so the menu
		// opens as on a large screen.
		Configuration config = getResources().getConfiguration();
		
		//probably for big tablets
		if( (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else 
		{
			super.openOptionsMenu();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Exit, logout, settings, about, status and dispatcher return true. History and the
		// speaker toggle fall through to return false.
		int itemId = item.getItemId();
		if (itemId == R.id.menu_exit) {
			exit();
			return true;
		}
		if (itemId == R.id.menu_logout) {
			logout();
			return true;
		}
		if (itemId == R.id.menu_settings) {
			openSettingsTestPasscode();
			return true;
		}
		if (itemId == R.id.menu_about) {
			openAboutDialog();
			return true;
		}
		if (itemId == R.id.menu_status) {
			showStatusSelector();
			return true;
		}
		if (!AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TRIM) && itemId == R.id.menu_dispatcher) {
			if (pttService!=null) {
				pttService.startDispatcherSession();
			}
			return true;
		}
		if (itemId == R.id.menu_history) {
			showHistory();
		} else if (itemId == R.id.menu_internal) {
			// Flips the stored speaker property and updates the item's icon and title to offer the
			// opposite choice; setInternalSpeaker(-1) then applies the stored setting.
			if(!pttService.getClient().getBoolProperty("ptt.sound.internalspeaker", false)) {
				item.setIcon(R.drawable.menu_speaker);
				item.setTitle(getString(R.string.menu_external_speaker));
				Log.d(TAG,"InternalSpeaker is false, set it true");
				pttService.getClient().setBoolProperty("ptt.sound.internalspeaker", true);
			} else {
				item.setIcon(R.drawable.menu_internal);
				item.setTitle(getString(R.string.menu_internal_speaker));
				Log.d(TAG,"InternalSpeaker is true, set it false");
				pttService.getClient().setBoolProperty("ptt.sound.internalspeaker", false);
			}
			pttService.getAudioManager().setInternalSpeaker(-1);
		}
		return false;
	}
	
	/**
	 * Both branches build eight entries. The first is either the speaker toggle or the dispatcher
	 * call; with currentBrandingTrim the toggle's label offers "external" when the internal
	 * speaker is on. This branch needs pttService set.
	 */
	private CharSequence[] buildMenuItems() {
		if (PTTService.currentBrandingTrim) {
			menuOptions = new int[]{pttService.getClient().getBoolProperty("ptt.sound.internalspeaker", false)? R.string.menu_external_speaker : R.string.menu_internal_speaker, R.string.menu_status, R.string.HISTORY_TITLE, R.string.menu_lone_worker_on, R.string.menu_settings, R.string.menu_about, R.string.menu_logout,R.string.menu_exit};
		} else {
			menuOptions = new int[]{R.string.dispatcher_call, R.string.menu_status, R.string.HISTORY_TITLE, R.string.menu_lone_worker_on, R.string.menu_settings, R.string.menu_about, R.string.menu_logout,R.string.menu_exit};
		}
		ArrayList<CharSequence> menuTexts = new ArrayList<>();
		for (int i : menuOptions) {
			menuTexts.add(getResources().getString(i));
		}
		return menuTexts.toArray(new CharSequence[0]);
	}
	
	/**
	 * Rebuilds the labels on each tap, and builds a fresh dialog only when none is showing, so the
	 * speaker label reflects the current setting; a tap while the menu is open returns without a
	 * second dialog.
	 */
	private void menuForAPI33() {
		
		items = buildMenuItems();
					
		// The builder and dialog are created again whenever the menu is not showing; a second
		// tap while the menu is showing does nothing.
		if(menuAPI33 == null || !menuAPI33.isShowing())
		{
			menuBuilder = new AlertDialog.Builder(this, R.style.BrandedDialogStyle);
			menuBuilder.setTitle(getApplicationInfo().loadLabel(getPackageManager()).toString());
			menuBuilder.setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Maps the clicked row back through menuOptions, which buildMenuItems refilled
					// in the same order as the labels.
					int selectedOption = menuOptions[which];
				    if(selectedOption == R.string.menu_exit)
				    {
				    	exit();
				    }
				    else if(selectedOption == R.string.menu_about)
				    {
				    	openAboutDialog();
				    }
				    else if(selectedOption == R.string.menu_status)
				    {
				    	showStatusSelector();
				    }
				    else if(selectedOption == R.string.menu_lone_worker_on)
				    {
				    	toggleLoneWorkerFunction(true);
				    }
				    else if(selectedOption == R.string.dispatcher_call)
				    {
				    	if (pttService!=null) {
							pttService.startDispatcherSession();
						}
				    }
				    else if(selectedOption == R.string.menu_settings)
				    {
				    	openSettingsTestPasscode();
				    }
				    else if(selectedOption == R.string.menu_logout)
				    {
				    	logout();
				    }
				    else if(selectedOption == R.string.menu_internal_speaker || selectedOption == R.string.menu_external_speaker)
				    {
				    	
				    	// Flips the stored speaker property and lets the audio manager apply it,
				    	// as onOptionsItemSelected does.
				    	boolean internalSpeaker = pttService.getClient().getBoolProperty("ptt.sound.internalspeaker", false);
				    	pttService.getClient().setBoolProperty("ptt.sound.internalspeaker", !internalSpeaker);
				    	pttService.getAudioManager().setInternalSpeaker(-1);
				    }
				    else if(selectedOption == R.string.HISTORY_TITLE)
				    {
				    	showHistory();
				    }
				    dialog.dismiss();
				}
			    
			});
		}
		if(menuAPI33 == null || !menuAPI33.isShowing())
		{
			menuAPI33 = menuBuilder.create();
		}
		else
		{
			if(menuAPI33.isShowing())
			{
				return;
			}
		}
		menuAPI33.show();	
	}
	
	/**
	 * Turns the service's sensors on or off, registers the countdown receiver and updates the
	 * lone-worker icon on the UI thread. Nothing happens while pttService is null.
	 */
	public void toggleLoneWorkerFunction(final boolean value)
	{
		Log.i(TAG,"toggleLoneWorker " + value);
		if(pttService != null)
		{
			pttService.toggleSensors(value);
			registerLoneWorkerCountdownReceiver();
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try
					{
						setLoneWorkerVisibility(value);
					}
					catch (Exception e) {
						Log.e(TAG,"setting loneWorkerCountdown failed " + e);
					}
				}
			});
		}
	}
	
	/**
	 * Listens for the "com.ptt.countdown" action. Android 13 and later require an explicit export
	 * flag, O through 12 pass it through ContextCompat, and older versions use the plain call.
	 */
	private void registerLoneWorkerCountdownReceiver()
	{
		IntentFilter i = new IntentFilter("com.ptt.countdown");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(countdownReceiver, i, Context.RECEIVER_EXPORTED);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ContextCompat.registerReceiver(this, countdownReceiver, i, ContextCompat.RECEIVER_EXPORTED);
		} else {
			registerReceiver(countdownReceiver, i);
		}
		receiverRegistered = true;
	}
	
    /**
     * Reads the remaining seconds from "com.ptt.countdown.time". A missing extras bundle, a
     * missing value (default 0) or a non-positive value leaves the dialog unchanged.
     */
    public final BroadcastReceiver countdownReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive( Context context, Intent intent ) 
        {
            Bundle b = intent.getExtras();
            if( b != null )
            {
                long time = intent.getLongExtra( "com.ptt.countdown.time", 0 );
                if( time > 0 )
                {
                    setLoneWorkerCountdownTime( time );
                }
            }
        }
    };
    
	/**
	 * Updates the message only while the lone-worker dialog is marked visible; for example, 45
	 * becomes the reminder text followed by ": 45 s".
	 */
	private void setLoneWorkerCountdownTime(final long newTime)
	{
		if(debugLogging)Log.d(TAG,"countdownReceiver newTime " + newTime + " visible " + loneWorkerDialogVisible);
		if(loneWorkerDialogVisible)
		{
			final String finalMessage = getResources().getString(R.string.notification_lone_worker);
			runOnUiThread(new Runnable() {
	 
	            @Override
	            public void run() {
	 
	            	if(loneWorkerDialog != null)
	            	{
	            		loneWorkerDialog.setMessage(finalMessage + ": " + newTime + " s");
	            	}
	            }
	        });
		}
	}
	
	public void setLoneWorkerVisibility(final boolean visible)
	{
		// Layouts without the lone-worker icon are skipped. The view is changed directly, so
		// callers must be on the UI thread.
		View worker =findViewById(R.id.lone_worker_icon);
		if(worker != null)
		{
			worker.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
    
	/**
	 * Clears INSTANCE, so getInstance() returns null from here on, and dismisses a showing
	 * lone-worker dialog, which would otherwise leak its window.
	 */
	@Override
	public void onDestroy() {
		Log.i(TAG, "Input channel onDestroy");
		super.onDestroy();
		INSTANCE = null;
		
		if(loneWorkerDialog != null)
		{
			loneWorkerDialogVisible = false;
			loneWorkerDialog.dismiss();
		}
	}
	
	/**
	 * Marks the activity as exiting and logged off, stores false for stored_login_state and stops
	 * the service. It then finishes without opening the login screen, because switchToLoginDialog
	 * checks isExiting.
	 */
	protected void exit() {
		isExiting = true;
		loggedOff = true;
		
		if(pttService != null) {
			PTTService.updatemessage = false;
			PTTService.clientstart = true;
			if (mContext == null) {
				mContext = this;
				Log.e(TAG, "context is null");
			}
		}
		
		if (getService()!=null) { 
			getService().getClient().setBoolProperty("stored_login_state", false);
		}
		
		try {
			Intent myIntent = new Intent(this, PTTService.class);	
			getApplication().stopService(myIntent);	
			if(debugLogging) Log.d(TAG,"serviceConnection stopService " + myIntent +" application " + getApplication());
		} catch (Exception e) {
			Log.e(TAG,"serviceConnection could not stop service!" + e );
		}
		finish();
	}
	
	/**
	 * Stores false for stored_login_state, then resets the configuration and opens the login
	 * screen.
	 */
	protected void logout() {
		PTTService.updatemessage = false;
		if (getService()!=null) {
			getService().getClient().setBoolProperty("stored_login_state", false);
		}
		
		switchToLoginDialog(false, true);
	}
	
	/**
	 * Passes alias, customer and the ptt.imsi property to the about screen; without a service, the
	 * alias is "not logged in" and the other extras are absent.
	 */
	protected void openAboutDialog() {
		Intent intent = new Intent(this, AboutActivity.class);
		if (pttService!=null && pttService.getClient()!=null) {
			intent.putExtra("alias", pttService.getClient().getClientDescriptor()!= null ? pttService.getClient().getClientDescriptor().alias : "" );
			intent.putExtra("customer", pttService.getClient().getCurrentCustomer());
			intent.putExtra("imsi", pttService.getClient().getProperty("ptt.imsi"));
			if(debugLogging) Log.i(TAG, pttService.getClient().getProperty("ptt.imsi", "keine imsi") );
		} else {
			if(debugLogging) Log.i(TAG, "pttService equals null ... " );
			intent.putExtra("alias", "not logged in");
		}
	    startActivity(intent);
	}
	
	/**
	 * With no passcode set, settings open directly. Otherwise the passcode dialog opens with
	 * request code 8, and openSettings later finishes that request before opening settings.
	 */
	protected void openSettingsTestPasscode() {
		if(getService() != null && getService().getClient() != null)
		{
			passcode = getService().getClient().getProperty("ptt.settings.passcode","");
		}
		else
		{
			passcode = "";
		}
		if(passcode.equals(""))
		{
			Intent intentSetting = new Intent(this, SettingsActivity.class);
		    startActivity(intentSetting);
		}
		else
		{
			Intent intent = new Intent(this, NotifyDialogsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("request", PTTService.PASSCODE_HANDLER);
			intent.putExtra("caller", 2);
			intent.putExtra("passcode", passcode);
			startActivityForResult(intent, 8);
		}
		
	}
	
	/**
	 * With resetConfiguration, connect.on.resume is set to "false" and a started client's account
	 * is cleared, which also sets loggedOff. This activity always finishes; the login screen
	 * starts with the logout extra, and with kicked only when it is true, unless exit is in
	 * progress.
	 */
	public void switchToLoginDialog(boolean kicked, boolean resetConfiguration) {
		Intent restartApp = new Intent(this, LoginActivity.class);
		restartApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (resetConfiguration) {
			if (pttService!=null && pttService.getClient()!=null) {
				pttService.getClient().setProperty("connect.on.resume", "false");
				if (pttService.getClient().isStarted()) {
					loggedOff = true;
					try {
						pttService.getClient().setAccount(null, null);
					} catch (Exception e) {
						Log.e(TAG,"Failed to reset account data, potentially missing file system access permission");
					}
				}
			}
		}
		finish();
		if(!isExiting) {
			restartApp.putExtra("logout", true);
			if (kicked) restartApp.putExtra("kicked", true);
			startActivity(restartApp);
		}
	}
	
	/**
	 * Needs a connected service; otherwise a toast is shown. Only statuses that are both
	 * selectable and mobile-client statuses are listed, with the current one preselected. A choice
	 * is sent from a new thread, and the confirmed status id is stored in user.ptt.status;
	 * failures are ignored.
	 */
	public void showStatusSelector() {
		if (pttService==null || !pttService.isConnected()) {
			Toast.makeText(this, getResources().getString(R.string.status_dialog_disconnected), Toast.LENGTH_SHORT).show();
			return;
		}
		final ArrayAdapter<String> list = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
		final ArrayList<StatusDescriptor> selectable = new ArrayList<StatusDescriptor>();
		StatusDescriptor[] statusList = pttService.getClient().getStatusList();
		int selectedIndex = -1;
		for (StatusDescriptor status : statusList) {
			if (status.isSelectable() && status.isMobileClientStatus()) {
				if (pttService.getClient().getStatusId()==status.statusId) {
					// The index is taken before the add, so it equals this status's position among
					// the kept entries; the third kept status gives 2. If the current status is
					// not listed, -1 leaves no row checked.
					selectedIndex = selectable.size();
				}
				list.add(status.name);
				selectable.add(status);
			}
		}
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		// The listed branding types get the branded dialog style.
		if(AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT) || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM) || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_MAGAL_OVERVIEW) || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_GO_TS_OVERVIEW))
		{
			b = new AlertDialog.Builder(this, R.style.BrandedDialogStyle);
		}
		b.setTitle(getResources().getString(R.string.status_dialog_title));
		b.setSingleChoiceItems(list, selectedIndex, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				new Thread(new Runnable() {
					public void run() {
						pttService.getClient().sendRequest(new PTTSwitchStatusRequest(selectable.get(which).statusId), new PTTResponseCallback() {
							
							@Override
							public void onResponseReceived(PTTPacket response) {
								pttService.getClient().setProperty("user.ptt.status",Integer.valueOf(((PTTSwitchStatusMessage)response).getStatusId()).toString());
							}
							
							@Override
							public void onRequestFailed(int code, int type, String msg) {
							}
						});
					}
				}).start();				
				dialog.dismiss();
			}
		});
		b.create().show();
		
	}
	
	/**
	 * pttService must be set, since it is dereferenced directly. The dialog lists the user's
	 * groups in controller order with nothing preselected, and a choice switches group from a new
	 * thread.
	 */
	public void showGroupSelector() {
		Vector<MyGroup> groupDescriptorVector = pttService.getGroupListController().getMyGroups();
		int size = groupDescriptorVector.size();
		GroupDescriptor groups[] = new GroupDescriptor[size];
		for(int i=0;i<size;i++) {
			groups[i] = groupDescriptorVector.get(i).group;
		}
		final ArrayAdapter<String> list = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
		final ArrayList<GroupDescriptor> selectable = new ArrayList<GroupDescriptor>();
		for (GroupDescriptor group : groups) {
			list.add(group.getGroupName());
			selectable.add(group);
		}
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(getResources().getString(R.string.groups_option_join));
		b.setSingleChoiceItems(list, -1, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, final int which) {
				new Thread(new Runnable() {
					public void run() {
						switchGroup(selectable.get(which).getGroupId());
					}
				}).start();				
				dialog.dismiss();
			}
		});
		b.create().show();
	}
	
	
	/**
	 * Set by the MessageHandler thread after the service connects; switchGroup needs it to be
	 * non-null.
	 */
	private GroupListController groupListController;
	/**
	 * A failed request broadcasts com.ptt.group.change.error and plays the error tone. Success
	 * updates the overview title and, in hidden-interface mode, broadcasts com.ptt.current.group
	 * with the group name. An unsuccessful response plays the tone and broadcasts the error only
	 * in hidden-interface mode.
	 */
	protected void switchGroup(int groupId) {
		groupListController.switchGroup(groupId, new SwitchGroupCallback() {
			
			@Override
			public void onRequestFailed(int code, int type, String msg) {
				Log.i(TAG, "group switch failed: " +msg);
				
				Intent intent = new Intent("com.ptt.group.change.error");
				PTTService.getInstance().sendIntent(intent, false);
				
				if(debugLogging) Log.d(TAG,"received switched group requestFailed");

				PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
			}
			
			@Override
			public void onGroupSwitchResponse(boolean success) {
				
				if (success) {
					if(debugLogging) Log.d(TAG,"received switched group was successful");
					if (PTTService.currentBrandingOverview && currentTabId.equals("overview")){ 
						OverviewActivity.getInstance().setGroupTitle(PTTService.getInstance().getGroupListController().getActiveMyGroup().group.getGroupName());
					}
				    if(PTTService.getInstance().getClient().getBoolProperty("hidden_interface", false))
				    {
				    	Intent intent = new Intent("com.ptt.current.group");
				    	intent.putExtra("GroupName", PTTService.getInstance().getGroupListController().getActiveMyGroup().group.getGroupName());
				    	PTTService.getInstance().sendIntent(intent, false);
				    }
					} else {
					if(PTTService.getInstance().getClient().getBoolProperty("hidden_interface", false))
					{
						Intent intent = new Intent("com.ptt.group.change.error");
						PTTService.getInstance().sendIntent(intent, false);
					}

					if(debugLogging) Log.d(TAG,"received switched group was not successful");

					PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
				}
			}
		});
	}
	
	/**
	 * Fixes the orientation to the one currently displayed, judged from the rotation and from
	 * whether the display is wider than tall. If the display query throws, width and height stay 0
	 * and the previous reqRotation is used. For example, ROTATION_90 with 1280 by 720 requests
	 * landscape.
	 */
	public void lockOrientation() {
		int width = 0;
		int height = 0;
		try {
			width = getWindowManager().getDefaultDisplay().getWidth();
			height = getWindowManager().getDefaultDisplay().getHeight();
			if(debugLogging) Log.d(TAG,"orientation width "+width+" height "+height);
			reqRotation = getWindowManager().getDefaultDisplay().getRotation();
		} catch(Exception e)
		{
			Log.i(TAG, "Getting width/height failed because windowmanager is null");
		}
		if(debugLogging) Log.d(TAG,"orientation requested rotation "+reqRotation);
		switch (reqRotation) {
		// Shares the branch with unknown rotations; a square display, with equal width and height,
		// counts as portrait.
		case Surface.ROTATION_0:
		default:
			if(width > height) { 
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				Log.d(TAG,"orientation set landscape");
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				Log.d(TAG,"orientation set reverse portrait");
			}
			break;
		case Surface.ROTATION_90:
			if(width < height) {				
				// The SDK string is parsed as an integer; reverse orientations are requested only
				// above SDK 8.
				if(Integer.valueOf(android.os.Build.VERSION.SDK) > 8)
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					if(debugLogging) Log.d(TAG,"orientation set reverse portrait");
				}
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				Log.d(TAG,"orientation set landscape");
			}
			break;
		case Surface.ROTATION_180:
			if(width > height) { 
				if(Integer.valueOf(android.os.Build.VERSION.SDK) > 8)
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					Log.d(TAG,"orientation set reverse landscape");
				}
			} else {
				if(Integer.valueOf(android.os.Build.VERSION.SDK) > 8)
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					Log.d(TAG,"orientation set reverse portrait");
				}
			}
			break;
		case Surface.ROTATION_270:
			if(width < height) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);				
				Log.d(TAG,"orientation set portrait");
			} else {
				if(Integer.valueOf(android.os.Build.VERSION.SDK) > 8)
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					Log.d(TAG,"orientation set reverse landscape");
				}
			}
			break;
		}
	}
	
	public void unlockOrientation() {
		setRequestedOrientation(savedOrientation);
	}

	/**
	 * Finishes the passcode dialog started with request code 8 when a passcode was set, then opens
	 * settings.
	 */
	public void openSettings(){
		if(passcode != null && !passcode.equals(""))
		{
			finishActivity(8);
		}
		Intent intentSetting = new Intent(this, SettingsActivity.class);
	    startActivity(intentSetting);
	}
	
	/**
	 * Only logs; results without data return early, and nothing else is done for request code 8.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{ 
		Log.i(TAG,"onActivityResult requestcode " + requestCode + " resultcode " + resultCode );
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null) { 
			return; 
		}
		if (requestCode == 8)
		{
			if (resultCode == RESULT_OK)
			{
				if(debugLogging)Log.d(TAG, "Result is okay");
			}
			else if (resultCode == RESULT_CANCELED)
			{
				if(debugLogging) Log.d(TAG, "Result is canceled");
			}
		}
	}
	
	public ClipboardManager getClipBoard()
	{
		return clipboard;
	}
	
	@Override
	public void onRestart() {
		if(debugLogging) Log.d(TAG,"onRestart()");
		super.onRestart();
	}
	
	/**
	 * Stores the tab index in the static PTTService.savedTab; onServiceConnected restores it when
	 * it is 0 or more.
	 */
	public void saveCurrentTab()
	{
		if(pttService != null)
		{
			PTTService.savedTab = getTabHost().getCurrentTab();
			Log.d(TAG,"save current tab " + PTTService.savedTab + "!");
		}
	}
	
	public void setLastSpeaker(String speaker, int color) {
		// For the listed branding types, light gray 0xFFCCCCCC is replaced with the theme text
		// color.
		if ((AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH)|| AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT)|| AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM) || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_GO_TS_OVERVIEW)) && color == 0xFFCCCCCC) color = getResources().getColor(R.color.colorText);
		
		final String user = speaker;
		final int resolvedColor = color;
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					getWindow().getDecorView();
				} catch (NullPointerException npe) {
					Log.e(TAG,"decor view dows not exist"+npe);
				}
				try {
					TextView lastspeakerbar = (TextView)findViewById(R.id.speaker_text);
					if(lastspeakerbar == null) return;
					lastspeakerbar.setTextColor(resolvedColor);
					lastspeakerbar.setText(user);
					// A touch on the speaker name starts a session with that speaker through
					// speakerListener.
					lastspeakerbar.setOnTouchListener(speakerListener);
				} catch (NullPointerException npe) {
					Log.e(TAG,"exception while trying to set last speaker "+npe);
				}
			}
		});
	}
	
	/**
	 * Left and right on the D-pad move between visible tabs through switchTabPosition, and center
	 * is consumed; other keys go to the default handling.
	 */
	@Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch(keycode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            	if (debugLogging) Log.d(TAG, "TM7 switch tab to right level "+PTTService.getInstance().tm7level);
            	switchTabPosition(1);
            	return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            	if (debugLogging) Log.d(TAG, "TM7 switch tab to left level "+PTTService.getInstance().tm7level);
            	switchTabPosition(-1);
            	
            	return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            	if (debugLogging) Log.d(TAG, "TM7 switch tab to center "+PTTService.getInstance().tm7level);
            	return true;
        }
        return super.onKeyDown(keycode, e);
    }
	
	private boolean isCallable(Intent intent) {
		// True when at least one activity resolves the intent with MATCH_DEFAULT_ONLY.
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
    /**
     * Without a service or a download version, its queue entry is dropped and false is returned.
     * Otherwise the update dialog opens with the download URL and version; the queue entry is not
     * removed here.
     */
    public boolean showUpdateNotification()
    {
    	Log.d(TAG, "triggerNotification showUpdateNotification ");
    	if(pttService == null || pttService.getDownloadVersion() == null)
		{
    		final int msgNr = PTTService.messagesToShow.indexOf(PTTService.MSG_SHOW_UPDATE);
    		if(msgNr>=0)
    		{
    			PTTService.messagesToShow.remove(msgNr);
    		}
    		return false;
		}
		Intent intent = new Intent(this, NotifyDialogsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("request", PTTService.UPDATE_HANDLER);
	    intent.putExtra("softwareupdateUrl", pttService.getDownloadUrl());
	    intent.putExtra("softwareupdateVersion", pttService.getDownloadVersion());
        startActivity(intent);
        return true;
    }
    
    /**
     * Drops its queue entry and returns false when there is no service; otherwise it opens the
     * reminder through NotifyDialogsActivity.
     */
    private boolean showActivityReminder()
    {
    	if(pttService == null)
		{
    		final int msgNr = PTTService.messagesToShow.indexOf(PTTService.MSG_SHOW_ACTIVITY_REMINDER);
    		if(msgNr>=0)
    		{
    			PTTService.messagesToShow.remove(msgNr);
    		}
    		return false;
		}
    	Intent intent = new Intent(this, NotifyDialogsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("request", PTTService.ACTIVITY_REMINDER_HANDLER);
        startActivity(intent);
        return true;
    }
    
    /**
     * Shows the reminder only when pref_gps_reminder is on, user.lbs.method is on (it defaults to
     * true) and the GPS provider is off; the network provider's state is only logged. Returns true
     * whenever the service, client and location manager exist, even if nothing was shown.
     */
    private boolean showGPSReminder()
    {
    	if(pttService != null && pttService.getClient()!=null && pttService.getLocationManager() != null)
		{
			if (pttService.getClient().getBoolProperty("pref_gps_reminder", false)
					&& pttService.getClient().getBoolProperty("user.lbs.method", true)
					&& !pttService.getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				boolean isNetworkEnabled = pttService.getLocationManager().isProviderEnabled( LocationManager.NETWORK_PROVIDER );
				if(!isNetworkEnabled)
					Log.w(TAG, "Positioning enabled, but all location providers disabled!");
				
				Intent intent = new Intent( this, NotifyDialogsActivity.class );
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra( "request", PTTService.GPS_REMINDER_HANDLER);
				startActivity( intent );
				
				//gps was shown
				pttService.setGpsReminderAlreadyShown(true);
			}
			else
			{
				pttService.setGpsReminderAlreadyShown(false);
				final int msgNr = PTTService.messagesToShow.indexOf(PTTService.MSG_SHOW_GPS_REMINDER);
	    		if(msgNr>=0)
	    		{
	    			PTTService.messagesToShow.remove(msgNr);
	    		}
			}
			return true;
		}
		final int msgNr = PTTService.messagesToShow.indexOf(PTTService.MSG_SHOW_GPS_REMINDER);
		if(msgNr>=0)
		{
			PTTService.messagesToShow.remove(msgNr);
		}
		return false;
    }
    
    /**
     * Drops its queue entry when there is no service; otherwise it opens the invitation dialog for
     * the service's invitation group id.
     */
    private boolean showGroupInvitation()
    {
    	Log.d(TAG, "triggerNotification show GroupInvitation "+ pttService);
	    if (pttService==null) {
	    	final int msgNr = PTTService.messagesToShow.indexOf(PTTService.MSG_SHOW_GROUP_INVITATION);
    		if(msgNr>=0)
    		{
    			PTTService.messagesToShow.remove(msgNr);
    		}
    		return false;
	    }
	    Intent intent = new Intent(this, NotifyDialogsActivity.class);
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    intent.putExtra("request", PTTService.GROUP_INVITE_HANDLER);
	    intent.putExtra("groupId", pttService.getInvitationGroupId());
        startActivity(intent);
        return true;
    }
    
    /**
     * Handles only the first stored request per call and removes it from the store before opening
     * its dialog, so later calls step through the rest. The queue entry is dropped only once no
     * stored requests remain.
     */
    public boolean showStoredGroupRequests()
    {

    	if (pttService!=null && pttService.getStoredRequests()!=null && !pttService.getStoredRequests().isEmpty()) {
    	
    		Log.d(TAG, "triggerNotification show GroupRequest " + pttService.getStoredRequests());
    		Enumeration<MyRequest> l = pttService.getStoredRequests().elements();
    		if (l.hasMoreElements()) { 
    			MyRequest req = l.nextElement();
    			MyGroup group = pttService.getGroupListController().getMyGroup(req.member.getGroupId());
    			if(debugLogging) Log.d(TAG,"Request notification for "+group.group.getGroupName());
			
    			Intent intent = new Intent(this, NotifyDialogsActivity.class);
    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    			intent.putExtra("request", PTTService.GROUP_REQUEST_HANDLER);
    			intent.putExtra("groupId", group.group.getGroupId());
    			intent.putExtra("requestId", req.getId());
    			pttService.removeStoredRequest(req.getId());
    			startActivity(intent);

	    	}
	    	return true;
		}
		final int msgNr = PTTService.messagesToShow.indexOf(PTTService.MSG_SHOW_GROUP_REQUEST);
		if(msgNr>=0)
		{
			PTTService.messagesToShow.remove(msgNr);
		}
		return false;
	}
    
    /**
     * At most one pending task exists, because each trigger cancels the previous timer first.
     */
    private Timer RequestTimer;
    private TimerTask RequestTask;
    
    /***
     * triggers timertask that starts notification dialog. Timertask ensures that activities are not staring immediately after each other
     * if one call is not showned, new one will abort previous. Last activity will show!
     * @param time in ms that timertask waits until the message is shown
     */
    public void triggerNotifyDialog(int messageToShow, int time)
    {
    	// The previous pending dialog is cancelled, so only the latest trigger fires. The task
    	// shows whatever code is at the head of the queue when it runs, on a new Timer thread.
    	canceltriggerNotifyDialog();
    	RequestTimer = new Timer("notTimer");
    	RequestTask = new TimerTask() {
			
			@Override
			public void run() {
				try
	  			{
					// The queue may be emptied by other handlers during the delay. The check runs
					// on the timer thread; only the head of the queue is shown, on the UI thread
					// and only while in the foreground.
					if(PTTService.messagesToShow.isEmpty()) return;
		  			if(ElvirixTabActivity.this.isInForeground)
					{
		  				final int request = PTTService.messagesToShow.get(0);
		  				runOnUiThread(new Runnable() {
		  					@Override
		  					public void run() {
		  						showNotificationDialog(request);
		  					}
		  				});
					}
	  			}
	  			catch (Exception e) {
	  				Log.e(TAG,"showOpenGroupRequests writing exception",e);
	  			}
				
			}
			
		};
		RequestTimer.schedule(RequestTask, time);
    }
    
    /***
     * after timer gets canceled...waiting action will be aborted
     */
    public void canceltriggerNotifyDialog()
    {
    	// Cancels the task first, then the timer, purging cancelled tasks, and clears both
    	// references so the next trigger starts fresh.
    	if(RequestTask != null) RequestTask.cancel();
		if(RequestTimer != null) {
			try {
				RequestTimer.cancel();
				RequestTimer.purge();
			} catch (Exception e) {
				Log.e(TAG,"Exception while canceling ScreenActiveTimer "+e.toString());
			}
			RequestTask = null;
			RequestTimer = null;
		}
    }

	
	/**
	 * Created in a field initializer on the main thread, so service messages are handled on the
	 * main looper, where the UI calls below can run.
	 */
	class IncomingHandler extends Handler
	{	
		@Override
	    public void handleMessage(Message msg) {
			if(debugLogging) Log.d(TAG, "received message from PTTService " + msg.toString());
			switch (msg.what)
			{
			case PTTService.MSG_SCREEN_ON:
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				if(debugLogging) Log.d(TAG,"ScreenActive added flag");
				break;
			// Message value 4 clears the keep-screen-on flag that MSG_SCREEN_ON added.
			case 4:
				if(getInstance() != null) ElvirixTabActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				if(debugLogging) Log.d(TAG,"ScreenActive removed flag");
				break;
			case PTTService.MSG_STOP_LONE_WORKER_FUNCTION:
				Log.i(TAG,"stop function showLoneWorker");
		    	PTTService.activeLoneWorkerCountdown = false;
		    	final int msgNr = PTTService.messagesToShow.indexOf(PTTService.MSG_STOP_LONE_WORKER_FUNCTION);
		    	if(msgNr>=0)
		    	{
		    		PTTService.messagesToShow.remove(msgNr);
		    	}
		    	toggleLoneWorkerFunction(false);
		    	Log.d(TAG,"lone worker reminder cancel");
				if(loneWorkerDialog != null)
					loneWorkerDialog.dismiss();
				// falls through to the session dialog check
			case PTTService.MSG_START_SESSION:
					// pttService must be set here. The session dialog opens for any current
					// session except an SOS session started by this client.
					if (pttService.getCurrentSession() != null) {		    		
			    		/* if an sos session is started and the cellsl user is the calling
			    		 * client no dialog should be shown.
			    		 */
			    		ClientDescriptor myInfos = pttService.getClient().getClientDescriptor();
			    		ClientDescriptor originator = pttService.getCurrentSession().getOriginator().getDescriptor();			    		
			    		
			    		if (!pttService.getCurrentSession().isSosSession() || !originator.equals(myInfos)) {
			    			Intent openSessiondialog = new Intent(ElvirixTabActivity.this, SessionDialogActivity.class);
			    			openSessiondialog.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    			if (android.os.Build.MODEL.equals("LORDATIA-TM7") || android.os.Build.MODEL.equals("TM7") || android.os.Build.MODEL.equals("TM-7"))
	    					{
	    						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    					}
			    			startActivity(openSessiondialog);
			    		}
			    	}
					break;
			case PTTService.MSG_REQUEST_FINE_LOCATION:
                // Each permission is requested only on platform versions that have runtime
                // permission checks for it and only while it is not granted; the numbers are
                // request-code tags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        &&
                        ElvirixTabActivity.this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    try {
                        ElvirixTabActivity.this.requestPermissions(
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                74565);
                    } catch (Exception e) {
                        Log.e(TAG, "requestPermission failed " + e);
                    }
                }
                break;
            case PTTService.MSG_REQUEST_COARSE_LOCATION:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        &&
                        ElvirixTabActivity.this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    try {
                        ElvirixTabActivity.this.requestPermissions(
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                74566);
                    } catch (Exception e) {
                        Log.e(TAG, "requestPermission failed " + e);
                    }
                }
                break;
            case PTTService.MSG_REQUEST_BACKGROUND_LOCATION:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        &&
                        ElvirixTabActivity.this.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    try {
                        ElvirixTabActivity.this.requestPermissions(
                                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                74567);
                    } catch (Exception e) {
                        Log.e(TAG, "requestPermission background location failed " + e);
                    }
                }
                break;
			default:
				// Codes from 21 to 32 go to showNotificationDialog; anything else goes to the
				// default handler.
				if(msg.what >= 21 && msg.what <= 32)
					showNotificationDialog(msg.what);
				else
					super.handleMessage(msg);
				
			}
	    }
	}
	
	/**
	 * Sent as replyTo in the register and unregister messages so the service can post to
	 * IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	
	
	private ServiceConnection serviceConnection = new ServiceConnection() {

		// Called when the service's onBind returns null; the activity then runs without a service.
		@Override
		public void onNullBinding(ComponentName name) {
			Log.i(TAG,"serviceConnection onNullBinding " + serviceConnection + " componentName " + name);
			pttService = null;
		}
		
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.i(TAG,"serviceConnection disconnected " + serviceConnection + " componentName " + componentName);
			pttService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			Log.d(TAG,"serviceConnection connected " + serviceConnection + " service  " + service);
			// The cast to LocalBinder requires the service to run in the same process.
			pttService = ((PTTService.LocalBinder) service).getService();
			
			if (pttService == null){
				return;
			}
			
			if(pttService !=null && pttService.getClient() !=null) {
				toggleMap();
			}
			
			// Packet type 5 configure messages with code 27 re-evaluate the map tab's visibility.
			pttService.getClient().addPacketHandler(5, new PTTPacketHandler() {
				
				@Override
				public void processPacket(PTTPacket packet) throws IOException {
					if (((PTTConfigureParameter)packet).getConfigureCode()==27) {
						toggleMap();
					}									
				}
			});
			
			pttService.getClient().addConnectorListener(connectorListener);
			updateServiceInfo();
			
			// Registers the group listener, initialises chats and the chat tab, and opens the
			// session dialog for an ongoing session not started by this user as SOS. This runs off
			// the UI thread; the tab updates post themselves to it.
			Thread thread = new Thread("MessageHandler") {
				
				public void run() {
					groupListController = getService().getGroupListController();
					if (groupListController!=null) {
						groupListController.addListener(groupListListener);
					}
					initChats();
					updateChatTab();
					
					if(pttService.getCurrentSession() != null) {
					// if current session is a sos session triggered by the cellsl user, no session dialog should be shown.
					boolean incomingsos = pttService.getCurrentSession().isSosSession();
	    			ClientDescriptor myInfos = pttService.getClient().getClientDescriptor();
	    			ClientDescriptor originator = pttService.getCurrentSession().getOriginator().getDescriptor();			    		
	    			// Here the originator is compared by userId, while IncomingHandler compares
	    			// whole descriptors with equals.
	    			boolean equals = originator.userId == myInfos.userId ? true : false;    		
					
	    			Log.d(TAG,"sosSession " + incomingsos + " equals " + equals);
					if (!incomingsos || !equals) {
				    	Intent dialog = new Intent(ElvirixTabActivity.this, SessionDialogActivity.class);
				    	dialog.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    	if (android.os.Build.MODEL.equals("LORDATIA-TM7") || android.os.Build.MODEL.equals("TM7") || android.os.Build.MODEL.equals("TM-7"))
	    				{
	    					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    				}
				    	try {
				    		ElvirixTabActivity.this.startActivity(dialog);
				    	} catch (Exception e) {
				    	
				    		Log.e(TAG,"failed to start activity "+e);
				    	}
					}
					}
				}
			};
			
			thread.start();
			
			
			// The messenger comes from the local binder; registering with replyTo lets the service
			// start sending screen, session and notification messages.
			mService = new Messenger(((PTTService.LocalBinder) service).getMessenger());
			try {
				Message msg = Message.obtain(null, PTTService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (Exception e) {
				Log.d( TAG, "exception while trying to register client" );
			}
			
			// A saved tab wins. Otherwise the listed client types open the "overview" tag, and a
			// missing tag is caught. Others open tab 0, or the contacts tab when there is no
			// current group, setting correctTab so the next group switch returns to tab 0.
			if (PTTService.savedTab>=0) {
				getTabHost().setCurrentTab(PTTService.savedTab);
			} else
			if (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH) || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT)|| AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) ||  AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_MAGAL_OVERVIEW) || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM) || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_JORDAN) || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_JORDAN2) || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_GUI)) {
				try {
					getTabHost().setCurrentTabByTag("overview");
				} catch (Exception e) {
					Log.e(TAG,"tab does not exist "+e);
				}				
			} else {
				if (pttService.getGroupListController()==null || pttService.getGroupListController().getCurrentMyGroup() != null ) {
					getTabHost().setCurrentTab(0);					
				} else {
					Log.e(TAG, "select contact tab due to the fact that current group is null!");
					correctTab = true;
					
					String tab = getResources().getString(R.string.TabNameDirectCall);
					getTabHost().setCurrentTabByTag(tab);
				}
			}
		}
	};
	
	private GroupListListener groupListListener = new GroupListListener() {

		// On the first group switch after the contacts fallback, the tab returns to 0. The PTT
		// button then shows the new group, and the overview's group buttons are refreshed when
		// that tab is current.
		@Override
		public void onActiveGroupSwitched(GroupDescriptor newGroup) {
			if(debugLogging) Log.d(TAG,"group changed, active group switched " + newGroup.getGroupName());
			if (correctTab) {
				correctTab = false;
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getTabHost().setCurrentTab(0);
					}
				});
			}
			setPTTButtonText(newGroup.getGroupName());
			if(PTTService.currentBrandingOverview && currentTabId.equals("overview"))
			{
				OverviewActivity.getInstance().setGroupButtons(false, null);
			}
		}
		
		@Override
		public void onGroupInvite(MyGroup newGroup) { }
		
		@Override
		public void onGroupChanged(GroupDescriptor group) {
			if(debugLogging) Log.d(TAG,"group changed, group is awesome" + group.getGroupName());
			if(PTTService.currentBrandingOverview && currentTabId.equals("overview"))
			{
				OverviewActivity.getInstance().setGroupButtons(false, null);
			}
		}
		
		@Override
		public void onGroupOnlineUsersChanged(GroupDescriptor group) {
		}
		
		@Override
		public void onGroupListUpdate(GroupDescriptor[] grouplist) { }

		@Override
		public void onRequestNotification(MyRequest req, MyGroup group) { }

		@Override
		public void onRequestNotificationCancelled(MyRequest req, MyGroup group) { }

		@Override
		public void onMyGroupsChanged(Vector myGroups) {
		}
	};
	
	private PTTConnectorListener connectorListener = new PTTConnectorListener() {
		// Inside onPTTDisconnected the parameter named wasConnected hides this field, so that
		// method writes the field through this.
		private Thread disconnectTimer = null;
		private volatile boolean wasConnected = false;

		@Override
		public void onPTTConnected(PTTClientSocket socket, ClientDescriptor info) {
		    // A reconnect interrupts any pending connection-lost timer, so the delayed status text
		    // is not shown.
		    disconnectTimerPurge();
		    wasConnected = true;
			updateServiceInfo();

			if(PTTService.currentBrandingOverview && currentTabId.equals("overview"))
			{
				OverviewActivity.getInstance().setPTTButton(false);
			}
		}

		// Login refused, logout and already-logged-in or kicked end in the login screen. Logout
		// and kick are ignored while exiting, and only the last two set kicked. Any other reason
		// opens login if the screen is in the foreground and shows the lost status after the delay
		// constant in seconds, multiplied by 1000 into ms.
		@Override
		public void onPTTDisconnected(boolean wasConnected, final int reason, String message, int otherClientId) {
			if(debugLogging) Log.i(TAG, "connectorListener - disconnected");
			if(debugLogging) Log.i(TAG, "DISCONNECTED: reason=" + reason + " details=" + message);
			boolean kicked;

			switch (reason) {
			case PTTProtocol.PTT_DISCONNECT_REASON_LOGIN_REFUSED:
				kicked = false;
				break;
			case PTTProtocol.PTT_DISCONNECT_REASON_LOGOUT:
				kicked = false;
				if (isExiting) return;
				break;
			case PTTProtocol.PTT_DISCONNECT_REASON_ALREADY_LOGGED_IN:
			case PTTProtocol.PTT_DISCONNECT_REASON_KICKED:
				kicked = true;
				if (isExiting) return;
				break;
			default:
				// show the login dialog when visible, the lost connection is reported after a delay
				Log.i(TAG,"switchToLoginDialog "+isInForeground);
				if (isInForeground) {
					switchToLoginDialog(false,false);
				}
				disconnectTimerActivate(PTTProtocol.DEFAULT_CONNECTION_LOST_DELAY*1000);
				return;
			}

			this.wasConnected = false;
			disconnectInformation();
			if (!loggedOff) {
				// loggedOff is false inside this branch, so resetConfiguration is false and the
				// account is kept.
				switchToLoginDialog(kicked,loggedOff);
			}
			Log.i(TAG,"switchToLoginDialog "+loggedOff);
		}

		@Override
		public void onPTTStatusChanged(int status) {
			updateServiceInfo();
		}
		
		// Returns whether a running timer was interrupted; the reference is cleared in either
		// case.
		private boolean disconnectTimerPurge() {
			if (disconnectTimer!=null && disconnectTimer.isAlive()) {
				disconnectTimer.interrupt();
				disconnectTimer = null;
				return true;
			}
			disconnectTimer = null;
			return false;
		}
		
		// A timer that is still running is left alone, so repeated drops keep the first deadline.
		private void disconnectTimerActivate(final long timeout) {
			if (disconnectTimer!=null && disconnectTimer.isAlive()) {
				return;
			}
			disconnectTimer = new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(timeout);
						disconnectInformation();
					} catch (InterruptedException e) { // thrown interrupted if connection or login dialog is shown
					}
				}
			};
			disconnectTimer.start();
		}
		
		// Without a client descriptor, the text is "unknown" with no alias. Otherwise the alias is
		// followed by the name of status descriptor 2 when stored_login_state is true, or
		// descriptor 0 when it is not.
		private void disconnectInformation() {		
			runOnUiThread(new Runnable() {								
			@Override
			public void run() {
				String alias = null;
				String status = "unknown";
				if(pttService != null && pttService.getClient() != null) {
					if (pttService.getClient().getClientDescriptor() != null) {
						alias = pttService.getClient().getClientDescriptor().alias;
						boolean storedState = pttService.getClient().getBoolProperty("stored_login_state", false);
						Log.d(TAG, "storedLoginState is " + storedState);
						if(storedState) status = pttService.getClient().getStatusDescriptor(2).name;
						else status = pttService.getClient().getStatusDescriptor(0).name;
					}
				}
					TextView statustext = (TextView)findViewById(R.id.statusbar_text);
					if (alias == null) {
						statustext.setText(status);
					} else {
						statustext.setText(alias + ": " + status);
					}								
				}
			});
		}
	};
	
	/**
	 * Timestamped markers appended by the PTT touch listener, startCall and showCallingState.
	 */
	protected ArrayList<benchValue> benchmark;
	private View.OnClickListener showStatusSelector = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			showStatusSelector();
		}
	};
	
	/**
	 * Handles the D-pad center key on the PTT button; key repeats are ignored on the way down. In
	 * toggle mode one press starts a call and the next ends it through toggleCall. In hold mode
	 * the key-up stops the call. PTTService.BUTTON_DOWN_EVENT is shared with the touch listener,
	 * so key and touch presses alternate together.
	 */
	View.OnKeyListener pttButtonKeyListener = new View.OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
			if (pttService != null && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				if (keyEvent.getAction()==KeyEvent.ACTION_DOWN && keyEvent.getRepeatCount() == 0) {
					if (PTTService.togglePTTButton) {
						if (PTTService.BUTTON_DOWN_EVENT) {
							pttService.toggleCall(true);
							PTTService.BUTTON_DOWN_EVENT = false;
							return true;
						}
						PTTService.BUTTON_DOWN_EVENT = true;
					}
					pttService.startCall(false);
				} else if (keyEvent.getAction()==KeyEvent.ACTION_UP && !PTTService.togglePTTButton) {
					if (keyEvent.getRepeatCount()<1) {
						pttService.stopCall(false);
					}
					return true;
				}
			}
			return false;
		}
	};
	
	/**
	 * On a down event, tabs other than contacts start a group call, with the same toggle logic as
	 * the key listener. On the contacts tab, selected contacts get a session and the selection is
	 * cleared; with no selection it falls back to a group call. Every event is consumed, so
	 * pressed state is set by hand.
	 */
	View.OnTouchListener pttButtonListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			benchmark.add(new benchValue(System.currentTimeMillis(),"touch event"));
			
			if (event.getAction()==MotionEvent.ACTION_DOWN) {
				if(debugLogging) Log.d(TAG,"pttButton onTouch down, startCall "+System.currentTimeMillis());
				
				// The listed client type and device model ignore on-screen PTT presses entirely.
				if (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK) && Build.MODEL.equals("RG720")) {
					return true;
				}
				
				if (!getTabHost().getCurrentTabTag().equals(getResources().getString(R.string.TabNameDirectCall))) {
					if (PTTService.togglePTTButton) {
						if (PTTService.BUTTON_DOWN_EVENT) {
							stopCall();
							PTTService.BUTTON_DOWN_EVENT = false;
							return true;
						}
						PTTService.BUTTON_DOWN_EVENT = true;
					}				
					startCall();
				}
				else {
					if (pttService==null) {
						pttService = PTTService.getInstance();
					}
					// getSelectedContacts(true) returns user ids; an empty array or a missing
					// service falls back to the group call below.
					int[] destinations = (pttService != null) ? pttService.getClientListController().getSelectedContacts(true) : new int[0];
					if (pttService!=null && destinations.length!=0) {
						pttService.startSession(destinations);
						pttService.getClientListController().clearContactSelection();
						return true;
					} else {
						if (PTTService.togglePTTButton) {
							if (PTTService.BUTTON_DOWN_EVENT) {
								stopCall();
								PTTService.BUTTON_DOWN_EVENT = false;
								return true;
							}
							PTTService.BUTTON_DOWN_EVENT = true;
						}				
						startCall();					
					}
				}
				pttButton.setPressed(true);
				buttonIsPressed = true;
			} else if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
				if(debugLogging) Log.d(TAG,"pttButton onTouch down, startCall up "+System.currentTimeMillis());
				
				if (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK) && Build.MODEL.equals("RG720")) {
					return true;
				}
				
				// In toggle mode lifting the finger leaves the call running until the next press.
				if (!PTTService.togglePTTButton) {
					stopCall();
				}
				if(pttButton.isPressed())
				{
					pttButton.setPressed(false);					
					buttonIsPressed = false;
				}
			} else {
				benchmark.add(new benchValue(System.currentTimeMillis(),"not handled"));
			}
			
		return true;
		}
	};
	
	/**
	 * Opens the custom menu dialog on the down event only; every touch is consumed.
	 */
	View.OnTouchListener menuButtonListener = new View.OnTouchListener()
	{
		 @Override
		 public boolean onTouch(View v, MotionEvent event)
		 {
			   if (event.getAction() == MotionEvent.ACTION_DOWN)
			   {
				   menuForAPI33();
			   }
			   return true;
		 }
	};
	
	View.OnTouchListener playbackButtonListener = new View.OnTouchListener()
	{
		 @Override
		 public boolean onTouch(View v, MotionEvent event)
		 {
			   // When the last call is active, playback stops and the icon returns to unselected;
			   // otherwise the speaker icon is shown and the call replayed. Player errors are
			   // logged.
			   if (event.getAction() == MotionEvent.ACTION_DOWN)
			   {
				   if(pttService != null)
				   {
					   IncomingCallData last = pttService.getLastCall();
					   if(last != null )
					   {
						   try
						   {
							   if(last.isActive())
							   {
								   Log.d(TAG,"call is active" + last.getId());
								   last.stopPlayback();
								   setPlaybackIcon(R.drawable.playback_unselected);
							   }
							   else
							   {
								   setPlaybackIcon(R.drawable.speaker);
								   last.replayCall();
								   Log.d(TAG,"call is inactive" + last.getId());
							   }
						   }
						   catch (Exception e) {
							Log.e(TAG,"player already running " + e);
						}
					   }
				   }
			   }
			   return true;
		 }
	};

	View.OnTouchListener speakerListener = new View.OnTouchListener()
	{
		 @Override
		 public boolean onTouch(View v, MotionEvent event)
		 {
		
			   // PTTService.getInstance() must be non-null. A touch starts a session between the
			   // last speaker and the user's own id.
			   if (event.getAction() == MotionEvent.ACTION_DOWN)
			   {
				   PTTService instance = PTTService.getInstance();
				   if(instance.lastSpeaker != null 
						   &&
						   getService()!= null
						       && getService().getClient()!= null) {
					   instance.startSession(new int[]{instance.lastSpeaker.userId,getService().getClient().getUserId()});
				   }
			   }
			   
			   return true;
		 }
	};
	
	/**
	 * One benchmark entry: a time in milliseconds and a label.
	 */
	protected class benchValue {
		public long time;
		public String description;
		
		public benchValue(long time, String description) {
			this.time = time;
			this.description = description;
		}
	}
	
	

}
