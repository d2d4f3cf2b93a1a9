/*
 * Shows the user's own groups, or group search results, in a list and lets the user join, leave,
 * inspect, edit, create and delete groups through a group controller taken from the service.
 * Typing in the search field is debounced on a single scheduler thread: a search is sent one
 * second after the last change and the keyboard is hidden after 2.5 seconds, while clearing the
 * field shows the user's own groups again at once. Tapping a row opens an options dialog whose
 * choices either call the controller or open GroupsPreferences for a result, which
 * onActivityResult turns into a create (request code 1) or an update. Controller callbacks are
 * handled as if they run off the UI thread, so list refreshes and toasts are posted to the UI
 * thread through mHandler or runOnUiThread. The controller and adapter exist only after
 * onCreateService, which registers the listener that onDestroy removes.
 */
package com.elvirix.awesome.android.gui.groups;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.PTTServiceActivity;

import de.zaldevex.telco.voip.api.groups.GroupListController;
import de.zaldevex.telco.voip.api.groups.GroupListListener;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.MyRequest;
import de.zaldevex.telco.voip.api.groups.SearchGroupCallback;
import de.zaldevex.telco.voip.api.groups.SwitchGroupCallback;
import de.zaldevex.telco.voip.api.groups.UpdateGroupCallback;
import de.zaldevex.telco.voip.api.groups.UpdateMyGroupCallback;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 
 * GroupsActivity handles group search, group options and group settings
 * 
 */
public class GroupsActivity extends PTTServiceActivity
{
    /**
     * Extra keys used both for the extras sent to GroupsPreferences in
     * showDialogChangeGroupsettings and for reading its result intent in onActivityResult, so each
     * key means the same value in both directions.
     */
    public static String INTENT_EXTRA_GROUPID = "groupId";
    public static String INTENT_EXTRA_TEXTMODERATED = "textmoderated";
    public static String INTENT_EXTRA_VOICEMODERATED = "voicemoderated";
    public static String INTENT_EXTRA_POSITIONMODERATED = "positionmoderated";
    public static String INTENT_EXTRA_MODE = "mode";
    
    private final String TAG = getClass().getSimpleName();
    /**
     * Assigned in onCreateService from the service; stays null before that, and if the service
     * hands back null, the listener, adapter and PTT button text are never set up.
     */
    private GroupListController groupListController = null;
    
    /**
     * One scheduler thread is shared by the search debounce and the keyboard-hide task; onDestroy
     * shuts it down with shutdownNow, after which any further schedule call is rejected.
     */
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Handles to the pending search and keyboard-hide tasks; every text change cancels both before
     * scheduling again, so only the last change inside the delay takes effect.
     */
    private ScheduledFuture<?> updateHandler = null;
    private ScheduledFuture<?> hideKeyboardHandler = null;
    private GroupsAdapter adapter = null;
    private ElvirixTabActivity parent = null;
    private Resources res = null;
    /**
     * Trimmed text of the last search actually sent; empty means the list shows the user's own
     * groups, and updateListView decides between refreshing those and re-running the search based
     * on this value.
     */
    private String currentSearchString = "";
    /**
     * Created together with the activity, so runnables posted to it run on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Cached by getContext on first use.
     */
    private Context context = null;
    /**
     * Records whether the preferences screen was last opened for creation; onActivityResult checks
     * the request code, not this flag.
     */
    private boolean createGroup = false;
    /**
     * The last options dialog and the group id it was opened for; showGroupDialog uses them to
     * ignore a second tap on the same row while that dialog is still showing.
     */
    private AlertDialog groupOptions = null;
    private int groupOptionsId = -1;
    /**
     * True between onResume and onPause; onActiveGroupSwitched moves to the first tab only while
     * this tab is in front.
     */
    private boolean activityvisible;
    
    /**
     * Every notification that can change the list calls updateListView, which picks the own-groups
     * or search refresh; invites and request notifications are ignored here.
     */
    private GroupListListener groupListListener = new GroupListListener()
    {
        
        @Override
        public void onMyGroupsChanged(Vector groups)
        {
            updateListView();
        }
        
        @Override
        public void onGroupOnlineUsersChanged(GroupDescriptor group)
        {
            updateListView();
        }
        
        @Override
        public void onGroupListUpdate(GroupDescriptor[] groups)
        {
            updateListView();
        }

		@Override
        public void onGroupInvite(MyGroup group)
        {
		    // do nothing
        }

		@Override
        public void onRequestNotification(MyRequest request, MyGroup group)
        {
		 // do nothing
        }
		
		@Override
		public void onRequestNotificationCancelled(MyRequest request, MyGroup group) {
			// do nothing
		}
        
        @Override
        public void onGroupChanged(GroupDescriptor group)
        {
            Log.d(TAG, "group changed " + group.getGroupName());
            updateListView();
        }
        
        @Override
        public void onActiveGroupSwitched(GroupDescriptor group)
        {
            Log.d(TAG, "group changed, active group switched " + group.getGroupName());
            // Only while this screen is visible does a switch of the active group move the parent
            // to tab 0; otherwise only the log line runs.
            if (activityvisible)
            {
                parent.switchTab(0);
            }
            
        }
    };
    
    private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener()
    {
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The row position is passed on as is; showGroupDialog looks the group up in the
            // adapter.
            showGroupDialog(position);
            
        }
    };
    
    private View.OnClickListener createButtonListener = new View.OnClickListener()
    {
        
        @Override
        public void onClick(View v)
        {
            // The new descriptor is named with the current search text, and onActivityResult later
            // finds the created group by that name to switch to it; creation itself only happens
            // there, under request code 1.
            GroupDescriptor descriptor = new GroupDescriptor(0, 0, currentSearchString);
            createGroup = true;
            showDialogChangeGroupsettings(descriptor, createGroup);
            updateListView();
            
        }
    };
    
    private Context getContext()
    {
        // Caches the parent activity, the tab host, as the context for dialogs and for the
        // preferences intent; it stays null if this activity has no parent.
        if ( context == null)
        {
            context = this.getParent();
        }
        return context;
    }
    
    /**
     * opens the options dialog for the selected position
     * 
     * @param position
     */
    public void showGroupDialog(final int position)
    {
        final GroupDescriptor selectedGroup = (GroupDescriptor) adapter.getItem(position);
        // When the adapter has no group at that position, the device vibrates for 500 ms with no
        // initial delay and no repeat (-1), and no dialog opens.
        if ( selectedGroup == null)
        {
            Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(new long[] {
                0, 500
            }, -1);
            return;
        }
        // Tapping the same row twice while its dialog is open returns here; tapping a different
        // row opens a new dialog and overwrites groupOptions and groupOptionsId.
        if ( groupOptions != null && groupOptions.isShowing() && selectedGroup.getGroupId() == groupOptionsId)
        {
            return;
        }
        groupOptionsId = selectedGroup.getGroupId();
        // The option order is fixed because the click handler maps the index: 0 join, 1 leave, 2
        // details, 3 settings, 4 delete. A non-owner sees three options, so which only takes 0 to
        // 2 and settings or delete cannot be reached.
        List<String> optionsTexts = new ArrayList<String>();
        optionsTexts.add(res.getString(R.string.groups_option_join));
        optionsTexts.add(res.getString(R.string.groups_option_leave));
        optionsTexts.add(res.getString(R.string.groups_option_details));
        MyGroup myGroup = groupListController.getMyGroup(((GroupDescriptor) adapter.getItem(position)).getGroupId());
        // Ownership is decided by comparing the group's owner id with the logged-in client's user
        // id, and only for groups present in the user's own list; search hits not in that list
        // never show settings or delete.
        if ( myGroup != null && myGroup.group.getOwnerId()==getService().getClient().getUserId() )
        {
            optionsTexts.add(res.getString(R.string.groups_option_settings));
            optionsTexts.add(res.getString(R.string.groups_option_delete));
        }
        CharSequence[] options = optionsTexts.toArray(new CharSequence[optionsTexts.size()]);
        
        /* Set branded style for partner specific dialog */
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // For the brand client types listed, the plain builder is replaced by one themed with
        // BrandedDialogStyle on this activity instead of the parent context.
        if ((AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH))||
        	 (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT)) || (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE)) || (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_MAGAL_OVERVIEW)) || (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM)) || (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_GO_TS_OVERVIEW)))
        {
            builder = new AlertDialog.Builder(this,R.style.BrandedDialogStyle);
        }
        /* End set branded style */
        
        builder.setTitle(res.getString(R.string.groups_option_text));
        builder.setItems(options, new DialogInterface.OnClickListener()
        {
            
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case 0:
                        Log.i(TAG, "user requests to joing group: " + selectedGroup.toString());                      
                        MyGroup existingGroup = groupListController.getMyGroup(selectedGroup.getGroupId());
                        // A group of type 1 is joined directly, not requested, when the user
                        // already has it in their list with rights whose status is 3; without
                        // rights or with another status the request path below is taken.
                        boolean switchExistingGroup = (existingGroup != null && existingGroup.rights != null
                        								&& existingGroup.rights.getStatus() == 3);
                        // join code group type = 1 -> request
                        if (selectedGroup.getType() == 1 && !switchExistingGroup){
                        	groupListController.requestGroup( selectedGroup.getGroupId(), groupRequestCallback);
                			Log.i( TAG, "group request sent" );
                			Toast.makeText( getApplicationContext(), getString( R.string.group_request_sent ), Toast.LENGTH_SHORT ).show();
                        }
                        
                        // join code all other modes -> joins directly
                        else
                        {
                            // After switching, the search field is cleared; the text watcher then
                            // sees length 0, resets currentSearchString and fills the list with
                            // the user's own groups.
                            groupListController.switchGroup(selectedGroup.getGroupId(), null);
                            TextView groupText = (TextView) findViewById(R.id.groupFindname);
                            groupText.setText("");
                        }
                        break;
                    case 1:
                        // Leaving always switches to the null group, whichever row was tapped; on
                        // success switchGroupCallback resets the PTT button text and refreshes the
                        // list.
                        groupListController.switchToNullGroup(switchGroupCallback);
                        break;
                    case 2:
                        showGroupDetails(selectedGroup);
                        break;
                    case 3:
                        createGroup = false;
                        showDialogChangeGroupsettings(selectedGroup, createGroup);
                        break;
                    case 4:
                        deleteGroup((GroupDescriptor) adapter.getItem(position));
                        break;
                }
                
            }
        });
        
        // Handles D-pad keys in the dialog: right (22) and left (21) hand the dialog's list to
        // setItemSelection with index 1 or 0, center (23) clicks the selected row, and back (4)
        // dismisses. Returning false leaves the key to the default handling, returning true
        // consumes it.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    switch (keyCode)
                    {
                        case 22:
                            Log.d(TAG,
                                "TM7 switch tab to right level "
                                    + PTTService.getInstance().tm7level);
                            ListView mylist = ((AlertDialog) dialog).getListView();
                            
                            setItemSelection(mylist, 1);
                            return false;
                            
                        case 21:
                            Log.d(TAG,
                                "TM7 switch tab to left level "
                                    + PTTService.getInstance().tm7level);
                            ListView mylist2 = ((AlertDialog) dialog).getListView();
                            setItemSelection(mylist2, 0);
                            return false;
                            
                        case 23:
                            Log.d(TAG, "TM7 center "
                                + PTTService.getInstance().tm7level);
                            final int selectedPosition;
                            ListView groupsList = ((AlertDialog) dialog).getListView();
                            
                            // getSelectedItemPosition gives ListView.INVALID_POSITION (-1) when no
                            // row is selected; if the adapter lookup throws for that or any other
                            // position, the catch logs it and the dialog stays open.
                            selectedPosition = groupsList.getSelectedItemPosition();
                            // perform click on selected item
                            try {
	                            groupsList.performItemClick(
	                                groupsList.getAdapter().getView(selectedPosition, null, null),
	                                selectedPosition,
	                                groupsList.getAdapter().getItemId(selectedPosition));
                            } catch (Exception e) {
                            	Log.e(TAG, "List item no longer available " + e);
                            }
                            // Consuming the center key keeps the dialog from also acting on it
                            // after the click was performed here.
                            return true;
                        case 4:
                            // After dismissing, control leaves the switch and reaches return
                            // false, so the default back handling still runs.
                            dialog.dismiss();
                            break;
                        default:
                            Log.d(TAG, "TM7 delivers key Code " + keyCode);
                            return false;
                            
                    }
                }
                
                return false;
            }
            
        });
        
        // Kept in groupOptions so the next showGroupDialog call can check whether this dialog is
        // still showing.
        groupOptions = builder.create();
        groupOptions.show();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        
        // Without a result intent nothing happens, and a missing group id extra (default -1) stops
        // here too.
        if ( intent != null)
        {
            Log.i(TAG, "result!=null");
            Log.i(TAG, "requestCode " + requestCode);
            Log.i(TAG, "resultCode " + resultCode);
            int groupId = intent.getIntExtra(INTENT_EXTRA_GROUPID, -1);
            Log.i(TAG, "groupID " + groupId);
            if ( groupId != -1)
            {
                // Group id 0, or an id not found among the user's groups, gets a fresh descriptor
                // named with the current search text; otherwise the user's existing descriptor
                // object is taken and the setters below change that same object.
                GroupDescriptor tmpDescriptor = new GroupDescriptor(0,0,currentSearchString);
                if (groupId!=0 && groupListController.getMyGroup(groupId)!=null){
                	tmpDescriptor=groupListController.getMyGroup(groupId).group;
                }
                final GroupDescriptor descriptor = tmpDescriptor;
                
                // Missing extras fall back to false for each moderation flag and to 0 for the
                // mode.
                descriptor.setVoiceModerated(intent.getBooleanExtra(INTENT_EXTRA_VOICEMODERATED, false));
                descriptor.setTextModerated(intent.getBooleanExtra(INTENT_EXTRA_TEXTMODERATED, false));
                descriptor.setPositionModerated(intent.getBooleanExtra(INTENT_EXTRA_POSITIONMODERATED, false));
                descriptor.setType(intent.getIntExtra(INTENT_EXTRA_MODE, 0));
                // Nothing is sent unless GroupsPreferences.confirmed is set; the result code is
                // only logged, and request code 1, set by showDialogChangeGroupsettings for
                // creation, chooses createNewGroup while any other code updates the group.
                if ( GroupsPreferences.confirmed)
                {
                    if ( requestCode == 1)
                    {
                        Log.i(TAG, "start createNewGroup!");
                        groupListController.createNewGroup(descriptor, new UpdateGroupCallback()
                        {
                            
                            @Override
                            public void onUpdateGroupResponse(int result)
                            {
                                
                                // Result 0 is handled as success and 1 or 2 as failure, each shown
                                // as a toast with a refresh on the UI thread; any other result is
                                // ignored without feedback.
                                switch (result)
                                {
                                    case 0:
                                        // group created
                                        runOnUiThread(new Runnable() {                                    
                                            @Override
                                            public void run() {                                  
                                                Toast.makeText( getApplicationContext(), getString( R.string.group_created ), Toast.LENGTH_SHORT ).show();
                                                updateListView();
                                            }
                                        });
                                        // The new group is found by the name it was created with,
                                        // the descriptor's group name, and becomes the active group. This
                                        // runs on the callback thread, not the UI thread.
                                        MyGroup createdGroup = groupListController.getMyGroup(descriptor.getGroupName());
                                        // If no group with that name is in the user's list yet,
                                        // the call returns null and no switch happens.
                                        if (createdGroup != null)
                                        {
                                            int groupId = createdGroup.group.getGroupId();
                                            groupListController.switchGroup(groupId, null);
                                        }
                                        break;
                                    case 1:
                                    case 2:
                                        runOnUiThread(new Runnable() {                                    
                                            @Override
                                            public void run() {                                 
                                                Toast.makeText( getApplicationContext(), getString( R.string.group_creation_failed ), Toast.LENGTH_SHORT ).show();
                                                updateListView();
                                            }
                                        });
                                        break;
                                    default:
                                        break;
                                }
                            }

							@Override
                            public void onRequestFailed(int requestId,
                                    int errorCode, String details) {

								// A failed request shows the same creation-failed toast as results
								// 1 and 2.
								runOnUiThread(new Runnable() {                                    
                                    @Override
                                    public void run() {                                   
                                        Toast.makeText( getApplicationContext(), getString( R.string.group_creation_failed ), Toast.LENGTH_SHORT ).show();
                                        updateListView();
                                    }
                                });
								
                            }
                            
                        });
                    } else
                    {
                        groupListController.updateGroup(descriptor, new UpdateGroupCallback()
                        {
                            
                            @Override
                            public void onUpdateGroupResponse(int result)
                            {
                                
                                // Same result handling as creation: 0 counts as updated, 1 or 2 as
                                // failed, anything else is ignored.
                                switch (result)
                                {
                                    case 0:
                                        // group updated
                                        runOnUiThread(new Runnable() {                                    
                                            @Override
                                            public void run() {
                                                Toast.makeText( getApplicationContext(), getString( R.string.group_updated ), Toast.LENGTH_SHORT ).show();
                                                updateListView();
                                            }
                                        });
                                        break;
                                    case 1:
                                    case 2:
										runOnUiThread(new Runnable() {                                    
                                            @Override
                                            public void run() {
												Toast.makeText( getApplicationContext(), getString( R.string.group_update_failed ), Toast.LENGTH_SHORT ).show();
                                                updateListView();
                                            }
                                        });
                                        break;
                                    default:
                                        break;
                                }
                            }
                            
							@Override
                            public void onRequestFailed(int requestId,
                                    int errorCode, String details) {
								
								// A failed request shows the same update-failed toast as results 1
								// and 2.
								runOnUiThread(new Runnable() {                                    
                                    @Override
                                    public void run() {
                                        Toast.makeText( getApplicationContext(), getString( R.string.group_update_failed ), Toast.LENGTH_SHORT ).show();
                                        updateListView();
                                    }
                                });
                            }
                            
                        });
                        
                    }
                }
            }
        }
        
    }
    
    private void showDialogChangeGroupsettings(GroupDescriptor descriptor, boolean createNewGroup)
    {
        
        // Sends the descriptor's id, moderation flags and mode as extras; request code 1 marks
        // creation and 0 editing, which is the code onActivityResult branches on.
        Intent intent = new Intent(getContext(), GroupsPreferences.class);
        intent.putExtra(INTENT_EXTRA_GROUPID, descriptor.getGroupId());
        intent.putExtra(INTENT_EXTRA_VOICEMODERATED, descriptor.isVoiceModerated());
        intent.putExtra(INTENT_EXTRA_TEXTMODERATED, descriptor.isTextModerated());
        intent.putExtra(INTENT_EXTRA_POSITIONMODERATED, descriptor.isPositionModerated());
        intent.putExtra(INTENT_EXTRA_MODE, descriptor.getType());
        
        if ( createNewGroup)
        {
            Log.i(TAG, "start activity for group creation!");
            startActivityForResult(intent, 1);
        } else
        {
            startActivityForResult(intent, 0);
        }
        
    }
    
    /**
     * open a dialog with detailed group information
     * 
     * @param group
     *            the selected group
     */
    private void showGroupDetails(GroupDescriptor group)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The same branded-dialog swap as in showGroupDialog, for the brand client types listed
        // here.
        if ((AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH))||
        		(AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT)) || (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE)) || (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_MAGAL_OVERVIEW)) || (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_GO_TS_OVERVIEW)))
        {            
            builder = new AlertDialog.Builder(this,R.style.BrandedDialogStyle);
        }
        StringBuilder info = new StringBuilder("");
        info.append("\n" + res.getString(R.string.group_details_group) + group.getGroupName());
        String[] modes = res.getStringArray(R.array.mode_array);
        // The dialog is built and shown only when the type is not -1; the mode line indexes
        // mode_array by type, so type 2 shows the array's third entry.
        if ( group != null && group.type != -1){
        	info.append("\n" + res.getString(R.string.group_prefs_mode) + ": " + modes[group.type]);
        	
        	// The status line reads owner when the user owns the group, none when it is in their
        	// list with another owner, and notimpl when it is not in their list at all.
        	MyGroup myGroup = groupListController.getMyGroup(group.getGroupId());
            if ( myGroup != null && myGroup.group != null )
            {
            	if ( getService().getClient().getUserId() == myGroup.group.getOwnerId() )
                {
            		info.append("\n" + res.getString(R.string.group_details_status_owner));
            	} else {
            		info.append("\n" + res.getString(R.string.group_details_status_none));
            	}
            }
            else {
            	info.append("\n" + res.getString(R.string.group_details_status_notimpl));
            }
        	
        	
        	// Any exception from the moderation getters is swallowed, so the dialog still shows
        	// the lines built before it.
        	try {
        		if ( group.isVoiceModerated() )
        		{
        			info.append("\n" + res.getString(R.string.group_prefs_voice));
        		}
        		if ( group.isTextModerated() )
                {
                    info.append("\n" + res.getString(R.string.group_prefs_text));
                }
        		if ( group.isPositionModerated() )
        		{
        			info.append("\n" + res.getString(R.string.group_prefs_position));
        		}
        	} catch (Exception e) {
        		
        	}
        	builder.setMessage(info.toString());
        	builder.setNeutralButton(res.getString(R.string.button_ok),null);
        	
        	
        	builder.show();
        }
        
    }
    
    private void deleteGroup(final GroupDescriptor selectedGroup)
    {
        // Only the owner of a group in the user's own list gets the confirmation dialog; for
        // anyone else this method does nothing.
        MyGroup mygroup = groupListController.getMyGroup(selectedGroup.getGroupId());
        if ( mygroup != null && mygroup.group != null )
        {
            if ( getService().getClient().getUserId() == mygroup.group.getOwnerId() )
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(GroupsActivity.this);
                // The branded builder is chosen here from PTTService.currentBranding for some
                // brands and from the client type for others.
                if((PTTService.currentBranding.equals(PTTClientType.BRAND_EASYTALK_UH))||
                	(PTTService.currentBranding.equals(PTTClientType.BRAND_EASYTALK_YT)) || (PTTService.currentBranding.equals(PTTClientType.BRAND_EASYTALK_CELLCOM)) || (PTTService.currentBranding.equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE)) || (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_MAGAL_OVERVIEW)) || (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_GO_TS_OVERVIEW)))
                {
                    builder = new AlertDialog.Builder(this,R.style.BrandedDialogStyle);
                }
                builder.setMessage(res.getString(R.string.groups_confirm_delete) + " " + selectedGroup.getGroupName() + "?");
                
                builder.setNegativeButton(res.getString(R.string.button_no), null);
                builder.setPositiveButton(res.getString(R.string.button_yes), new DialogInterface.OnClickListener()
                {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        groupListController.deleteGroup(selectedGroup.getGroupId(), new UpdateGroupCallback()
                        {
                            
                            @Override
                            public void onUpdateGroupResponse(int result)
                            {
                                // Calling updateListView from the response callback only posts to
                                // mHandler or sends a search, so no view is touched on the
                                // callback thread here.
                                updateListView();
                            }

							@Override
                            public void onRequestFailed(int requestId,
                                    int errorCode, String details) {
								runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText( getApplicationContext(), getString( R.string.group_update_failed ), Toast.LENGTH_SHORT ).show();
                                        updateListView();
                                    }
                                });
                            }
                            
                        });
                        
                        // This check runs right after the delete is sent, without waiting for its
                        // response, so deleting the active group leaves it at once through
                        // switchToNullGroup.
                        MyGroup currentGroup = groupListController.getCurrentMyGroup();
                        if (currentGroup != null && currentGroup.group.getGroupId() == selectedGroup.getGroupId())
                        {
                            groupListController.switchToNullGroup(switchGroupCallback);
                        }
                    }
                });
                builder.show();
            }
        }
        
    }
    
    /**
     * called when a group changes, causes an update of listView
     */
    private void updateListView()
    {
        
        // An empty or whitespace-only search string means the list shows the user's own groups,
        // refreshed via mHandler on the UI thread; otherwise the current search is sent again and
        // searchCallback refills the adapter.
        if ( currentSearchString.trim().equalsIgnoreCase(""))
        {
            
            mHandler.post(new Runnable() {

				@Override
				public void run() {
					adapter.setMyGroupData(groupListController.getMyGroups());
		            adapter.notifyDataSetChanged();
				}
                
            });
        } else
        {
            groupListController.searchGroups(currentSearchString, false, searchCallback);
        }
        
    }
    
    /**
     * resets the PTT button text and refreshes the list after leaving a group
     */
    private SwitchGroupCallback switchGroupCallback = new SwitchGroupCallback()
    {
        
        @Override
        public void onGroupSwitchResponse(boolean success)
        {
            Log.d(TAG, "switch response " + success);
            // Only a successful switch changes the PTT button text and refreshes the list; a false
            // response or onRequestFailed leaves the screen unchanged.
            if ( success)
            {
                parent.setPTTButtonText(res.getString(R.string.group_no_group));
                updateListView();
            }
        }

		@Override
        public void onRequestFailed(int requestId, int errorCode, String details) {
			
        }
        
    };
    
    /**
     * Used for join requests on type 1 groups: any response refreshes the list, and a failure
     * shows a toast on the UI thread.
     */
    private UpdateMyGroupCallback groupRequestCallback = new UpdateMyGroupCallback()
    {
        
        
        @Override
        public void onUpdateMyGroupResponse(int result)
        {
            updateListView();
        }
        
        @Override
        public void onRequestFailed(int id, int errorCode, String details) {
            
        	runOnUiThread(new Runnable() {                                    
                @Override
                public void run() {
                    Toast.makeText( getApplicationContext(), getString( R.string.group_request_failed ), Toast.LENGTH_SHORT ).show();
                }
                                        
            }); 
            
            
        }
    };
    
    /**
     * watches the search field and fires if text changes
     */
    TextWatcher textWatcher = new TextWatcher()
    {
        
        @Override
        public void afterTextChanged(final Editable s)
        {
            // Debounce example: typing a, then b 300 ms later, cancels the search scheduled for a,
            // and one search for ab is sent 1000 ms after the b.
            if ( updateHandler != null)
            {
                updateHandler.cancel(true);
            }
            if ( hideKeyboardHandler != null)
            {
                hideKeyboardHandler.cancel(true);
            }
            if ( s.length() == 0)
            {
                // Clearing the field restores the user's own groups at once, with no delay and no
                // search; the adapter is null until onCreateService, hence the check.
                if ( adapter != null)
                {
                    adapter.setMyGroupData(groupListController.getMyGroups());
                    adapter.notifyDataSetChanged();
                }
                
                currentSearchString = "";
            } else
            {
                Runnable task = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        
                        // The task is scheduled on the executor thread and does its work on the UI
                        // thread. A change that only adds or removes surrounding spaces trims to
                        // the current string, so no second search is sent.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if ( !currentSearchString.equals(s.toString().trim()))
                                {
                                    currentSearchString = s.toString().trim();
                                    groupListController.searchGroups(currentSearchString, false, searchCallback);
                                }
                            }
                        });
                        
                    }
                };
                // The delayed task runs on the executor thread and only schedules the UI-thread
                // check, which reads the field's text as it is when it runs.
                updateHandler = executor.schedule(task, 1000, TimeUnit.MILLISECONDS);
            }
            
            Runnable hideInputTask = new Runnable()
            {
                
                @Override
                public void run()
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
                    imm.hideSoftInputFromWindow(((EditText)(findViewById(R.id.groupFindname))).getWindowToken(), 0);
                }
            };
            
            // Scheduled on every change, even when the field was just cleared; unlike the search
            // task, this one runs on the executor thread itself.
            hideKeyboardHandler = executor.schedule(hideInputTask, 2500, TimeUnit.MILLISECONDS);
            
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {}
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            
        }
    };
    SearchGroupCallback searchCallback = new SearchGroupCallback()
    {
        
        
        @Override
        public void onResult(final Vector<MyGroup> searchResult)
        {
            runOnUiThread(new Runnable() {
                
                @Override
                public void run()
                {
                    boolean enabled = true;
                    
                    // The create button is disabled when the first result's name equals the search
                    // text ignoring case: searching Team with team listed first disables it, while
                    // an empty result or a different first name enables it. Only the first result
                    // is compared.
                    if ( searchResult.size() != 0)
                    {
                        
                        if ( searchResult.get(0).group.getGroupName().equalsIgnoreCase(currentSearchString))
                        {
                            enabled = false;
                        }
                        
                    }
                    
                    // The button is touched only when group creation is allowed; otherwise it
                    // stays hidden as set in onCreateNoService and onResume.
                    if (PTTService.allowGroupCreation) {
	                    Button createButton = (Button) findViewById(R.id.groupButton);
	                    createButton.setEnabled(enabled);
                    }
                    
                    adapter.setMyGroupData(searchResult);
                    adapter.notifyDataSetChanged();
                }
            });
            
        }
        

		@Override
        public void onRequestFailed(int requestId, int errorCode, String details) {
			// A failed search is only logged; the list keeps whatever it showed before.
			Log.i(TAG, "Search Group failed (ID: " + requestId + " ErrorCode: " + errorCode + " Details: " + details);
        }
    };
    
    /**
     * called when the activity starts
     */
    @Override
    public void onCreateNoService()
    {
        
        // Sets up what needs no service: the search field with its debounce watcher and no
        // suggestions, the create button, and brand styling; the list adapter waits for
        // onCreateService.
        setContentView(R.layout.groups);
        // This activity runs inside a ElvirixTabActivity, which is used for tab switching and for
        // the PTT button text.
        parent = (ElvirixTabActivity) this.getParent();
        
        TextView groupFindName = (TextView) findViewById(R.id.groupFindname);
        
        groupFindName.addTextChangedListener(textWatcher);
        
        // Setting only the no-suggestions flag here replaces the field's whole input type with
        // that value.
        groupFindName.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); 
        
        Button createButton = (Button) findViewById(R.id.groupButton);
        createButton.setOnClickListener(createButtonListener);
        
        res = getResources();
        
        // Visibility follows the static PTTService.allowGroupCreation flag; GONE also removes the
        // button from the layout.
        if (PTTService.allowGroupCreation) {
            createButton.setVisibility(Button.VISIBLE);
        } else {
            createButton.setVisibility(Button.GONE);
        }
        
        if (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_JORDAN) ||AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_JORDAN2)) {
        	// For the listed brand types the search field gets a bordered background; the next
        	// branch also borders the create button and may change both text colors.
        	groupFindName.setBackgroundResource(R.drawable.edittext_border);
        	
        } else if ((AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH))||
        		   (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT)) || (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_MAGAL_OVERVIEW))|| (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE)) || (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM)) ||
        		   (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_GO_TS_OVERVIEW))) {
        		
        		groupFindName.setBackgroundResource(R.drawable.edittext_border);
        		createButton.setBackgroundResource(R.drawable.edittext_border);
        		
        		/* Use the primary color for the text when the branded text color is white */
        		
        		int bg = getResources().getColor(R.color.colorText);
        		if ((bg) == (0xffffffff))
        		{
        			groupFindName.setTextColor(getResources().getColor(R.color.colorPrimary));
        			createButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        		}        		
        	}
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        activityvisible = true;
        Button createButton = (Button) findViewById(R.id.groupButton);
        // allowGroupCreation is a static, non-final flag, so the button's visibility is applied
        // again on every resume in case it changed while this tab was in the background.
        if (PTTService.allowGroupCreation) {
            createButton.setVisibility(Button.VISIBLE);
        } else {
            createButton.setVisibility(Button.GONE);
        }
        
        
    }
    
    @Override
    public void onPause()
    {
        activityvisible = false;
        super.onPause();
    }
    
    @Override
    public void onDestroy()
    {
        // shutdownNow cancels the pending search and keyboard-hide tasks; removing the listener
        // stops controller notifications into this destroyed activity.
        executor.shutdownNow();
        if (groupListController != null)
            groupListController.removeListner(groupListListener);
        super.onDestroy();
    }
    
    @Override
    public void onCreateService()
    {
        // The controller comes from the bound service; when it is null, none of the listener, PTT
        // button text or list setup below happens.
        groupListController = getService().getGroupListController();
        
        if ( groupListController != null)
        {
            groupListController.addListener(groupListListener);
            
            MyGroup tmp = groupListController.getCurrentMyGroup();
            
            if ( tmp != null)
            {
                // The PTT button shows the current group's name, or the no-group text when the
                // user is in no group.
                parent.setPTTButtonText(tmp.group.getGroupName());
                
            } else
            {
                parent.setPTTButtonText(res.getString(R.string.group_no_group));
            }
            
            // fill group list box
            ListView groupListView = (ListView) findViewById(R.id.groupsResults);
            // The adapter receives the controller and the parent context; only from here on can
            // updateListView, searchCallback and showGroupDialog use it.
            adapter = new GroupsAdapter(getContext(), groupListController);
            
            groupListView.setAdapter(adapter);
            
            groupListView.setOnItemClickListener(listItemClickListener);
        }
    }
    

}
