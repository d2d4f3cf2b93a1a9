/*
 * Lists the buddy list, or the results of a user search, through a ContactAdapter. Edits in the
 * search field schedule a delayed task on a single-thread executor: non-empty text runs a server
 * search, and empty text reloads the buddies. Client list events only redraw the rows. Tapping a
 * row opens ContactActivity with request code 11, and a RESULT_OK reply starts a chat with the
 * remembered user through the parent tab activity. onCreateNoService sets the layout, so it must
 * run before onCreateService looks up the list view.
 */
package com.elvirix.awesome.android.gui.contacts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.audio.AndroidAudioManager;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.PTTServiceActivity;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.clients.ClientListListener;
import de.zaldevex.telco.voip.api.clients.SearchUserCallback;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Shows the buddy list and the results of a user search.
 *
 */
public class ContactListActivity extends PTTServiceActivity {
	
	private final String TAG = this.getClass().getSimpleName();

    private ContactAdapter contactAdapter = null;
    private ClientListController clientListController = null;
    /**
     * One thread runs both the delayed search and the keyboard hide tasks; onDestroy shuts it
     * down.
     */
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> updateHandler = null;
    private ScheduledFuture<?> hideKeyboardHandler = null;
    private TextView textView = null;
    private boolean longItemPress = false;
    private ElvirixTabActivity parent = null;
    /**
     * The user whose menu was opened last; onActivityResult uses it to start the chat.
     */
    private ClientData currentSelection = null;
    /**
     * Last searched text, compared without regard to case to skip repeat searches.
     */
    private String lastNeedle = "";
    private ClientDescriptor lastSpeaker = null; 
    private boolean contactActivityOpen = false;
	
    // for singleton pattern
  	private static ContactListActivity INSTANCE;
  	
  	/**
  	 * Every construction overwrites the static reference, so getInstance returns the most recently
  	 * created activity; ContactAdapter uses it for last speaker checks.
  	 */
  	public ContactListActivity() {
  		INSTANCE = this;
  	}
  	
  	public static ContactListActivity getInstance() {
  		return INSTANCE;
  	}
    
    /* Utility functions*/
	public void rebuildUserList() {
		// create the adapter if not done yet
        if (contactAdapter == null) {
        	// A lazy fallback for when no adapter exists yet; if binding fails, the adapter stays
        	// null and nothing is redrawn.
        	bindListeners();
        }
        
        if (contactAdapter != null) {
        	// The redraw is posted to the UI thread so client list callbacks can call this from
        	// any thread.
        	runOnUiThread(new Runnable() {
        		public void run() {
        			contactAdapter.notifyDataSetChanged();
        		}
        	});
        }
	}

	@Override
	public void onResume() {
		super.onResume();

        if (getService() == null) {
			return;
		}
		
    	// refresh the user list
    	if (textView != null) {
        	// On return, the list is reloaded from the current field text: a search if it is
        	// non-empty, otherwise the buddy list.
        	String searchNeedle = textView.getText().toString().trim();
        	
        	if (searchNeedle.length() > 0) {
        		performSearch(searchNeedle);
        	} else {
        		getUsersFromObjectStore();
        	}
    	}
    	
		// set volume stream again, since it could have been changed by the call activity
		setVolumeControlStream(AndroidAudioManager.audioStream);
	}

	@Override
	public void onDestroy() {
		// shutdownNow drops pending searches and keyboard hides, and removing the listener stops
		// redraws of this destroyed activity.
		executor.shutdownNow();
		if (clientListController != null)
			clientListController.removeListener(clientlistListener);
		super.onDestroy();
	}

	/**
	 * Does the same binding as onCreateService, but returns early if there is no service or no
	 * list view.
	 */
	private void bindListeners() {
		if (getService() == null) {
			return;
		}
		
		// get the local controller instances (make sure they are not null)
		clientListController = getService().getClientListController();

		ListView list = (ListView) findViewById(R.id.searchUserResults);

		if (list == null) {
			return;
		}
		
		contactAdapter = new ContactAdapter(this, getService());
		list.setAdapter(contactAdapter);
		
		if (clientListController != null) {
			clientListController.addListener(clientlistListener);
		}
		list.setOnItemClickListener(listItemClickListener);
	}

	/**
	 * Get the buddy list and show it
	 */
	private void getUsersFromObjectStore() {
		// get users and add them to the adapters data
		if (clientListController != null) {
			// If the buddy list throws IllegalArgumentException, setData is never called and the
			// adapter keeps its previous rows.
			try {
				// add buddies to the adapter
				contactAdapter.setData(clientListController.getBuddyList());

			} catch (IllegalArgumentException exception) {
				Log.e(TAG, "Exception while trying to get buddy list " + exception);
			}
		} else {
			// Without a controller the list is emptied.
			contactAdapter.setData(new Vector<ClientData>());
		}

		// update the list
		rebuildUserList();
	}

	/**
	 * A failed search is only logged, and the list keeps what it showed before.
	 */
	private void performSearch(String searchNeedle) {
        clientListController.searchUsers(searchNeedle, true, new SearchUserCallback() {
    		
			public void onResult(Vector<ClientData> result) {
				// The result is copied, and the adapter is updated on the UI thread.
				final Vector<ClientData> data = new Vector<ClientData>(result);
				
				runOnUiThread(new Runnable() {
		    		public void run() {
		    			contactAdapter.setData(data);
		    			rebuildUserList();
		    		}
		    	});
    		}
			
			public void onRequestFailed(int searchID, int errorCode, String details) {
				Log.e(TAG, "SearchRequestFailed (ID: " + searchID + " ErrorCode: " + errorCode + " Details: " + details);
			}
		});
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Code 11 matches startActivityForResult in the row click listener; RESULT_OK comes from
		// ContactActivity.startChat.
		if (requestCode == 11) {
			contactActivityOpen = false;
			
			if (resultCode == RESULT_OK) {
				parent.startChat(currentSelection);
			}
		}
	}

	/* Utility function end */
	
	/* Activity lifecycle */

    public void onCreateService() {
    	
		// get the local controller instances (make sure they are not null)
		clientListController = getService().getClientListController();
		
		contactAdapter = new ContactAdapter(this, getService());
		
		if (clientListController != null) {
			clientListController.addListener(clientlistListener);
		}
		
		ListView list = (ListView) findViewById(R.id.searchUserResults);
		
		list.setAdapter(contactAdapter);
		list.setOnItemClickListener(listItemClickListener);

		// get users from object store
		getUsersFromObjectStore();
    }
    
    public void onCreateNoService() {
        // The layout must be set before any findViewById here or in onCreateService.
        setContentView(R.layout.contactlist);

        // init fields for automatic search
        textView = (TextView) findViewById(R.id.searchUser);
        textView.addTextChangedListener(textWatcher);
        // disable auto-correct/ suggestions
        textView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // For the listed brand types the search field gets a bordered background, and if the theme
        // text color is white, the field switches to the primary color.
        if (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_JORDAN)
        		|| AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_JORDAN2)
                || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH)
                || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT)
                || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_MAGAL_OVERVIEW)
                || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE)
                || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM)
                || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_GO_TS_OVERVIEW)
        ) {
        	textView.setBackgroundResource(R.drawable.edittext_border);

        	int textColor = getResources().getColor(R.color.colorText);
        	if (textColor == Color.WHITE) {
        		textView.setTextColor(getResources().getColor(R.color.colorPrimary));
        	}
        }

        // Assumes the activity is hosted inside an ElvirixTabActivity; onActivityResult calls
        // startChat on it.
        parent = (ElvirixTabActivity) getParent();
    }

    /* TextWatcher */
    private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Ignore
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Ignore
		}

		@Override
		public void afterTextChanged(final Editable searchString) {

			// Each edit cancels any pending keyboard hide; a pending search is cancelled only when
			// a new one replaces it. A search runs 1 s after the
			// last edit only if the trimmed text differs, ignoring case, from the last one. For
			// example, "bob" then "Bob" triggers no new search.
			if (hideKeyboardHandler != null) {
				hideKeyboardHandler.cancel(true);
			}

			final String searchNeedle = searchString.toString().trim();
			
			if (!searchNeedle.equalsIgnoreCase(lastNeedle)) {
				if (updateHandler != null) {
					updateHandler.cancel(true);
				}

				lastNeedle = searchNeedle;
				
				Runnable search = new Runnable() {
					
					public void run() {
						if (searchNeedle.length() > 0) {
							// Reads lastNeedle when the task runs rather than the captured text.
							performSearch(lastNeedle);
						} else {
							// The buddy reload touches the adapter, so it runs on the UI thread;
							// performSearch posts its own UI update.
							runOnUiThread(new Runnable() {
								public void run() {
									getUsersFromObjectStore();
								}
							});
						}
					}
				};

				updateHandler = executor.schedule(search, 1, TimeUnit.SECONDS);
			}

			// delay hiding
			Runnable hideKeyboard = new Runnable() {
				
				public void run() {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.searchUser)).getWindowToken(), 0);
				}
			};
			// The keyboard is hidden 2.5 s after the most recent edit.
			hideKeyboardHandler = executor.schedule(hideKeyboard, 2500, TimeUnit.MILLISECONDS);
		};
	};

    /*
	 * Listener
	 */
    private ClientListListener clientlistListener = new ClientListListener() {
    	
		// Every add, change or removal only redraws the list; the adapter's vector is not
		// reloaded.
		public void onClientRemoved(Vector clients) {
			rebuildUserList();
		}
		public void onClientChanged(Vector clients) {
			rebuildUserList();
		}
		public void onClientAdded(Vector clients) {
			rebuildUserList();
		}
	};
	
    
    private OnItemClickListener listItemClickListener = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (longItemPress) {
				// In long-press mode a click stops the call instead of opening the menu, and
				// clears the flag.
				getService().stopCall(false);
				longItemPress = false;
			} else {
				// check if last add already closed
				if (!contactActivityOpen) {
					// The position maps straight into the adapter's filtered vector.
					final ClientData user = (ClientData) contactAdapter.getItem(position);
					Log.i(TAG, "user clicked " + user.getAlias());
					
					Intent newInt = new Intent(ContactListActivity.this, ContactActivity.class);
					
					// add extra info to intent
					newInt.putExtra("clientId", user.getUserId());
					newInt.putExtra("userAlias", user.getAlias());
					newInt.putExtra("userName", user.getUsername());
					newInt.putExtra("userStatus", user.getStatusId());
					newInt.putExtra("hasPosition", user.hasPosition());
					newInt.putExtra("currentGroupId", user.getDescriptor().currentGroupId);

					currentSelection = user;
					
					// Request code 11 is what onActivityResult checks for.
					startActivityForResult(newInt, 11);
				} 
			}
		}
	};
    /*Listener end*/

	public void setLastSpeaker(ClientDescriptor user) {
		// Rows only show the new speaker after the list is redrawn, for example through
		// rebuildUserList.
		lastSpeaker = user;
	}

	public boolean isLastSpeaker(int userId) {
		boolean isSpeaker = false;

		if (lastSpeaker != null && lastSpeaker.userId == userId) { 
			isSpeaker = true;
		}

		return isSpeaker;
	}

	/**
	 * Walks up from the checkbox to its row and then to the ListView, maps the row to an adapter
	 * index, and adds that user to or removes it from the controller's selection set, which
	 * getView reads back.
	 */
	public void onCheckboxClicked(View view) {
		// Is the view now checked?
		boolean checked = ((CheckBox) view).isChecked();

	    //get corresponding contact
	    View v = (View) view.getParent();
	    ListView list = (ListView) v.getParent();
	    
	    if (list == null) {
	    	Log.e(TAG, "view is null");
	    	return;
	    }
	    
	    int index = list.getPositionForView(v);
	    ClientData contact = (ClientData) contactAdapter.getItem(index);
	    
	    // add or remove contact to list
	    if (checked) {
	    	clientListController.addContactToSelection(contact.getUserId());
	    } else  {
	    	clientListController.removeContactFromSelection(contact.getUserId());
	    }
	}
}
