/*
 * Builds the action menu shown for one contact, and returns to the caller either by finishing or
 * by reporting RESULT_OK to request a chat. onCreateNoService reads the contact from the intent
 * extras and lists the call and chat entries. onCreateService uses that list and those fields, so
 * it must run afterwards. It refreshes the contact from the client list controller, may append
 * "show position" and "invite" entries, and wires the favorite checkbox and the status image.
 * Clicks are dispatched by row index, so the order in which entries are added decides what each
 * row does.
 */
package com.elvirix.awesome.android.gui.contacts;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.PTTServiceActivity;

import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.groups.GroupListController;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

import java.util.ArrayList;

/**
 * Shows a little context menu with the possible actions for the selected user
 *
 */
public class ContactActivity extends PTTServiceActivity {

	private final String TAG = this.getClass().getSimpleName();
	
    /**
     * These defaults stay in place when an extra is absent; the keys are the ones
     * ContactListActivity's item click listener puts into the intent.
     */
    private int userId = -1;
    private String userAlias = "";
    private int userStatus = -1;
    private boolean userHasPosition = false;
    private int userCurrentGroupId = -1;
    /**
     * Labels in click order: index 0 is call and index 1 is chat, then optionally show position
     * and then invite.
     */
    private ArrayList<String> buttonsNames = null;
    /**
     * Stays null when neither the client list nor the search results know userId; the favorite and
     * show-position handlers check for this.
     */
    private ClientData contact = null;
    private GroupListController groupListController = null;
    private ClientListController clientListController = null;
    /**
     * Group the invite entry targets; set only when the local client has a current group with a
     * non-null group object.
     */
    private int currentGroupId = -1;
	
	@Override
	public void onCreateNoService() {
    	// get extra info from intent
        Bundle extras = getIntent().getExtras();
        userId = extras.getInt("clientId", -1);
        userAlias = extras.getString("userAlias");
        userStatus = extras.getInt("userStatus", -1);
        userHasPosition = extras.getBoolean("hasPosition", false);
        userCurrentGroupId = extras.getInt("currentGroupId", -1);
    	
    	// build list of buttons always available
    	buttonsNames = new ArrayList<>();
    	// The call label is used as a format string with the alias inserted. If formatting throws,
    	// the bare label is used instead and the error is logged.
    	try {
    		buttonsNames.add(String.format(getResources().getString(R.string.users_context_menu_call), userAlias));
    	} catch (Exception e) {
    		buttonsNames.add(getResources().getString(R.string.users_context_menu_call));//w/o alias appended
    		Log.w(TAG, e.getMessage(), e);
    	}

    	// Chat is always the second entry, which case 1 of onItemClick relies on.
    	buttonsNames.add(getResources().getString(R.string.users_context_menu_chat));
	}

	@Override
	public void onCreateService() {
    	// set content
        final LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated root is kept so buildStatusImage can fill in the status image inside it
        // later.
        final View contactView = inflater.inflate(R.layout.contact, null);
        setContentView(contactView);
        CheckBox favoriteMarker = (CheckBox) findViewById(R.id.ContactFavoriteMarker);
        TextView name = (TextView) findViewById(R.id.ContactUserName);
        name.setText(userAlias);
        
        // On API 24 and above the header is drawn light gray and the name is drawn black.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            findViewById(R.id.Header).setBackgroundColor(Color.LTGRAY);
            ((TextView) findViewById(R.id.ContactUserName)).setTextColor(Color.BLACK);
        }
        
        PTTService service = getService();
        
        PTTClient client = service.getClient();
        // Without a client, only call and chat are listed, and the favorite box gets no listener
        // and no status image is built.
        if (client != null) {
        	groupListController = getService().getGroupListController();
        	clientListController = getService().getClientListController(); 

        	// The client list is tried first, then search results; a found contact overrides the
        	// position flag and group that came from the extras.
        	contact = clientListController.getClientData(userId);
        	if (contact == null) {
        		contact = clientListController.getClientDataFromSearch(userId);
        	}
        	if (contact != null) {
        		userHasPosition = contact.hasPosition();
        		userCurrentGroupId = contact.getDescriptor().currentGroupId;
        	}

        	// Show position needs map permission and a known position, plus either the same group
        	// as the local client or the ShowContacts property set to true. The contains check
        	// keeps a second onCreateService from adding the entry twice.
        	if(client.isMapAllowed() && userHasPosition) {
        		if(userCurrentGroupId == client.getGroupId() ||
                        client.getBoolProperty("user.ptt.gui.geoMapPanel.ShowContacts", false)) {
        			if(!buttonsNames.contains(getResources().getString(R.string.users_context_menu_show_position))) {
        				buttonsNames.add(getResources().getString(R.string.users_context_menu_show_position));
        			}
        		}
        	}

        	// Invite is offered when the local user owns the current group, is moderator or
        	// operator in it, or the group type is 0. It lands at index 2 or 3 depending on
        	// whether show position was added.
        	if(groupListController != null &&
        			groupListController.getCurrentMyGroup() != null && groupListController.getCurrentMyGroup().group != null) {
        		currentGroupId = groupListController.getCurrentMyGroup().group.getGroupId();
        		if(groupListController.getCurrentMyGroup().group.getOwnerId() == client.getUserId() || 
        				groupListController.getCurrentMyGroup().rights.isModerator() || 
        				groupListController.getCurrentMyGroup().rights.isOperator() ||
        				groupListController.getCurrentMyGroup().group.type == 0) {
        			if(!buttonsNames.contains(getResources().getString(R.string.users_context_menu_invite))) {
        				buttonsNames.add(getResources().getString(R.string.users_context_menu_invite));
        			}
        		}
        	}

        	// check if user is a favorite
        	if (clientListController.getBuddy(userId) != null) {
        		// user is a favorite
        		favoriteMarker.setChecked(true);
        	}
        	// add checked change listener
        	favoriteMarker.setOnCheckedChangeListener(onCheckedChangeListener);


        	// show correct status image
        	StatusDescriptor status = StatusDescriptor.STATUS_UNKNOWN;
        	if (service != null) {
        		status = service.getStatusDescriptor(userStatus);
        	}

        	((AndroidPTTClient) service.getClient()).buildStatusImage(contactView, service, status, userAlias);
        }

        
        // show buttons
	    ListView menuList = (ListView) findViewById(R.id.ContactControl);
	    // The adapter is backed by buttonsNames itself, so row positions are exactly the indexes
	    // used in onItemClick.
	    ArrayAdapter<String> menuItems = new ArrayAdapter<>(this,
	    		android.R.layout.simple_list_item_1, buttonsNames);

	    menuList.setAdapter(menuItems);
	    menuList.setOnItemClickListener(onItemClickListener);
	    menuList.requestFocus();
        // Under these branding flags the row selector is replaced with a transparent drawable.
        if(PTTService.currentBrandingJordan || !PTTService.currentBrandingEasytalk) {
	        menuList.setSelector(getResources().getDrawable(R.drawable.transparent));//remove highlight color for rows on touch
        }
	}
	
	/**
	 * Finishes with RESULT_OK only; ContactListActivity.onActivityResult for request code 11 then
	 * starts the chat with the user it remembered.
	 */
	private void startChat() {
		setResult(RESULT_OK);
		finish();
	}
	
	/* TM7 key navigation */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // D-pad left and right hand off to setItemSelection with 0 or 1, and then fall through to
        // return false.
        if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { 
        	Log.d(TAG, "TM7 switch tab to right level " + PTTService.getInstance().tm7level );
        	setItemSelection(null, 1);
        } else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { 
        	Log.d(TAG, "TM7 switch tab to left level " + PTTService.getInstance().tm7level );
        	setItemSelection(null, 0);
        } else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER) { 
        	Log.d(TAG, "TM7 center " + PTTService.getInstance().tm7level );
        	ListView list = (ListView) findViewById(R.id.ContactControl);
        	int selectedIndex = list.getSelectedItemPosition();
        	// With nothing selected, the center key is consumed and does nothing.
        	if (selectedIndex == ListView.INVALID_POSITION) {
        		return true;
        	}
            // A fresh row view is built only so that performItemClick has a view to pass;
            // onItemClick acts on the position alone.
            View view = list.getAdapter().getView(selectedIndex, null, null);
            list.performItemClick(view, selectedIndex,
                    list.getAdapter().getItemId(selectedIndex));
            return true;
        } else if(keyCode == KeyEvent.KEYCODE_BACK) {
        	return super.onKeyDown(keyCode, event);
		} 
    	else  {
        	// Unhandled keys return false so that normal key handling can still take place.
        	Log.d(TAG, "TM7 delivers key Code " + keyCode);
        	return false;
        }
        return false;
    }
    
    /* Listener */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		// The initial setChecked in onCreateService runs before this listener is attached, so
		// marking an existing favorite adds nothing. Checking adds the contact as a buddy only
		// when it is known, and unchecking asks the controller to remove it.
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (contact == null) {
				Log.e(TAG, "contact is null");
			}
			
			if (isChecked) {
				if (contact != null) {
					clientListController.addBuddy(contact);
				}
			} else {
				clientListController.removeBuddy(contact);
			}
		}
    };
    
    private OnItemClickListener onItemClickListener = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			switch (position) {
			case 0:
				// Starts a session between the contact and the local user, then closes the menu.
				getService().startSession(new int[] {userId, getService().getClient().getUserId() });
				finish();
				break;
			case 1:	
				startChat();
				break;
			case 2:
				if (getService() == null || getService().getClient() == null) {
					return;
				}
				
				// Position 2 shows the position only when that entry was listed; otherwise it falls
				// through to the invite case. The activity finishes only if the tab activity
				// exists to switch to the map tab.
				if(buttonsNames.get(position).equals(getResources().getString(R.string.users_context_menu_show_position))) {
					if (contact != null) {
						// Following a user on the map also makes that user a buddy.
						clientListController.addBuddy(contact);
					}
					getService().setUserIdToFollow(userId);
					
					if(ElvirixTabActivity.getInstance() != null && ElvirixTabActivity.getInstance().hasMapTab()) {
						ElvirixTabActivity.getInstance().switchTab(1);
						finish();
					}
					
					break;
				} //else no 'break;' here so that it executes 'invite member'
			// Reached directly when both optional entries exist, so invite sits at index 3, or by
			// fall-through from index 2 when invite took that slot.
			case 3:
				// Invites userId into currentGroupId, which is still -1 if no current group was
				// found.
				groupListController.inviteGroupMember(currentGroupId, userId, null);
				finish();
				break;

			default:
				break;
			}
		}
    };
    /* Listener end */
}
