/*
 * Shows the service's client list in a ListView through a UserlistAdapter and keeps it current:
 * adding, changing or removing clients in the ClientListController triggers rebuildUserList, which
 * redraws the adapter on the UI thread. onCreateNoService sets the layout and caches the parent
 * tab activity and resources before onCreateService and onResume rebuild the list. The adapter and
 * listener are bound lazily by the first rebuild that finds a service. Tapping a user opens a
 * dialog whose entries call, chat, show the user's position or add them as a buddy, with D-pad
 * keys driving the dialog's list. A draggable floating button, shown only for server version 7.0.0
 * or later with the offline-user preference on, reloads the list including offline users at most
 * every 30 seconds.
 */
package com.elvirix.awesome.android.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.PTTService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.clients.ClientListListener;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTVersion;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

import java.util.ArrayList;
import java.util.Vector;

public class UserlistActivity extends PTTServiceActivity {

    private final String TAG = getClass().getSimpleName();
    /**
     * Latest constructed instance, set in the constructor and returned by getInstance.
     */
    private static UserlistActivity INSTANCE = null;

    private ClientListController clientlistController = null;
    private ElvirixTabActivity parent = null;
    private static final Boolean debug = false;
    private Resources res = null;

    /**
     * Time in milliseconds of the last successful offline-user reload; 0 lets the first tap
     * through.
     */
    private long lastRequest = 0;

    private UserlistAdapter userAdapter = null;
    private ClientDescriptor lastSpeaker = null;

    /**
     * Shared between the button's touch events: dX and dY keep the offset from finger to view, and
     * the touch-down positions tell a drag from a tap on release.
     */
    private float dX;
    private float dY;
    private float downRawX;
    private float downRawY;
    private static final float CLICK_DRAG_TOLERANCE = 10; // movement below this still counts as a tap on the FAB

    public static UserlistActivity getInstance() {
        return INSTANCE;
    }

    public UserlistActivity() {
        INSTANCE = this;
    }

    /**
     * Needs bindListeners to have set clientlistController; a null buddy lookup means the user is
     * not yet a contact.
     */
    private boolean isInContactList(int userId) {
        return clientlistController.getBuddy(userId) != null;
    }


    @Override
    public void onCreateNoService() {
        if (debug) Log.d(TAG, "onCreateNoService()");
        setContentView(R.layout.userlist);
        // parent and res are used later by the item dialog, so this must run before any item
        // click.
        parent = ((ElvirixTabActivity) getParent());
        res = getResources();
    }

    @Override
    public void onCreateService() {
        if (debug) Log.d(TAG, "onCreateService()");
        rebuildUserList();
    }

    @Override
    protected void onDestroy() {
        // Removes the listener added in bindListeners so list changes no longer reach this
        // activity after it is destroyed.
        if (clientlistController != null)
            clientlistController.removeListener(clientlistListener);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        if (debug) Log.d(TAG, "onResume()");
        // Rebuilding first also binds the adapter if the service became available since creation.
        rebuildUserList();

        super.onResume();

        final FloatingActionButton fab = findViewById(R.id.fab);
        if (fab == null) {
            return;
        }

        // The button appears only when service and client exist, the server is 7.0.0 or newer and
        // pref_show_offline_user is set; otherwise it is hidden.
        if (PTTService.getInstance() != null && PTTService.getInstance().getClient() != null && PTTVersion.SERVER_VERSION.greaterEqualsThan("7.0.0") && PTTService.getInstance().getClient().getBoolProperty("pref_show_offline_user", false)) {
            fab.setOnClickListener(view -> {
                // only reload if last reload was more than 30 seconds ago
                long timeSinceLastRequest = System.currentTimeMillis() - lastRequest;
                // A tap 20 seconds after the last successful reload is only logged; after 31
                // seconds, a reload the service accepts resets lastRequest and shows a snackbar.
                if (timeSinceLastRequest > 30000 &&
                        PTTService.getInstance() != null && PTTService.getInstance().reloadUserListIncludingOfflineUser()) {

                    lastRequest = System.currentTimeMillis();
                    Snackbar.make(view, R.string.users_updated_offline_users, Snackbar.LENGTH_LONG).show();
                } else {
                    Log.i(TAG, "could not refresh offline user, time since last request " + timeSinceLastRequest);
                }
            });
            fab.setOnTouchListener((view, event) -> {
                ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        // Storing view position minus touch position lets each move place the view
                        // at raw position plus offset, so the button does not jump under the
                        // finger.
                        dX = view.getX() - downRawX;
                        dY = view.getY() - downRawY;
                        return true; // Consumed
                    case MotionEvent.ACTION_MOVE:
                        int viewWidth = view.getWidth();
                        int viewHeight = view.getHeight();

                        View viewParent = (View) view.getParent();
                        int parentWidth = viewParent.getWidth();
                        int parentHeight = viewParent.getHeight();

                        float newX = event.getRawX() + dX;
                        // Clamped between the left margin and parent width minus view width minus
                        // right margin: with a 1080 parent, a 150 view and margins of 16, x stays
                        // within 16 to 914.
                        newX = Math.max(lParams.leftMargin, newX); // Don't allow the FAB past the left hand side of the parent
                        newX = Math.min(parentWidth - viewWidth - lParams.rightMargin, newX); // Don't allow the FAB past the right hand side of the parent

                        float newY = event.getRawY() + dY;
                        newY = Math.max(lParams.topMargin, newY); // Don't allow the FAB past the top of the parent
                        newY = Math.min(parentHeight - viewHeight - lParams.bottomMargin, newY); // Don't allow the FAB past the bottom of the parent

                        // A zero-duration animation moves the view at once; setPressed(false)
                        // keeps a drag from showing the pressed state.
                        view.animate()
                                .x(newX)
                                .y(newY)
                                .setDuration(0)
                                .start();
                        view.setPressed(false);
                        return true; // Consumed
                    case MotionEvent.ACTION_UP:
                        float upRawX = event.getRawX();
                        float upRawY = event.getRawY();

                        float upDX = upRawX - downRawX;
                        float upDY = upRawY - downRawY;

                        // A release 10 pixels or more from the touch-down point on either axis
                        // counts as a drag and is consumed without a click; a release 4 by 3
                        // pixels away reaches performClick, which runs the reload listener.
                        return Math.abs(upDX) >= CLICK_DRAG_TOLERANCE || Math.abs(upDY) >= CLICK_DRAG_TOLERANCE
                                || view.performClick();
                    default:
                        return false;
                }
            });
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }
    }


    /**
     * Does nothing until the base class has a service, and returns without an adapter if the
     * layout has no userlist, so later rebuilds try binding again.
     */
    private void bindListeners() {
        if (getService() != null) {
            this.clientlistController = getService().getClientListController();

            ListView userlist = (ListView) findViewById(R.id.userlist);
            if (userlist == null) {
                return;
            }
            userAdapter = new UserlistAdapter(this, getService());
            userlist.setAdapter(userAdapter);

            if (clientlistController != null)
                clientlistController.addListener(clientlistListener);

            userlist.setOnItemClickListener(listItemClickListener);
        }
    }

    /**
     * Called from client-list callbacks as well as lifecycle methods, so the redraw is posted to
     * the UI thread; while no service is available the adapter stays null and nothing is redrawn.
     */
    public void rebuildUserList() {
        if (userAdapter == null)
            bindListeners();
        if (userAdapter != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    userAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void setLastSpeaker(ClientDescriptor client) {
        this.lastSpeaker = client;
    }

    public ClientDescriptor getLastSpeaker() {
        return this.lastSpeaker;
    }

    public boolean isLastSpeaker(ClientDescriptor speaker) {
        if (speaker != null)
            return isLastSpeaker(speaker.userId);
        else
            return false;
    }

    /**
     * Matches by user id only; with no stored last speaker the result is false.
     */
    public boolean isLastSpeaker(int speakerId) {
        return (this.lastSpeaker != null && this.lastSpeaker.userId == speakerId);
    }


    /**
     * Every client-list change, whatever the vector holds, triggers a full redraw.
     */
    private ClientListListener clientlistListener = new ClientListListener() {
        @Override
        public void onClientRemoved(Vector objs) {
            rebuildUserList();
        }

        @Override
        public void onClientChanged(Vector objs) {
            rebuildUserList();
        }

        @Override
        public void onClientAdded(Vector objs) {
            rebuildUserList();
        }
    };

    private ListView.OnItemClickListener listItemClickListener = new ListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parentView, View itemView, int position, long id) {
            // A null item from the adapter opens no dialog.
            final ClientData groupmember = (ClientData) userAdapter.getItem(position);
            if (groupmember == null)
                return;

            // Entry order fixes the indexes used in the click switch: call is 0, chat 1, the
            // position entry 2 only when the map is allowed, and add-buddy last, only for users
            // not yet in the contact list.
            ArrayList<String> options = new ArrayList<String>();
            // If formatting the call text with the alias throws, the plain call text is used
            // instead and the error is logged.
            try {
                options.add(String.format(res.getString(R.string.users_context_menu_call), groupmember.getAlias()));
            } catch (Exception e) {
                options.add(res.getString(R.string.users_context_menu_call));
                Log.w(TAG, e.getMessage(), e);
            }
            options.add(res.getString(R.string.users_context_menu_chat));

            if (getService() != null &&
                    getService().getClient() != null &&
                    getService().getClient().isMapAllowed()) {
                if (groupmember.hasPosition()) {
                    options.add(res.getString(R.string.users_context_menu_show_position));
                } else {
                    Log.e(TAG, "Groupmember " + groupmember + " has no position!");
                    options.add(res.getString(R.string.users_context_menu_no_position));
                }
            }

            if (!isInContactList(groupmember.getUserId())) {
                options.add(res.getString(R.string.users_context_menu_add_buddy));
            }

            final CharSequence[] opt_call_items = options.toArray(new CharSequence[options.size()]);
            AlertDialog.Builder builder;
            // The listed brand client types get the BrandedDialogStyle theme; all others use the
            // default dialog theme.
            if (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH) ||
                    AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT) ||
                    AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) ||
                    AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_MAGAL_OVERVIEW) ||
                    AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM)) {
                builder = new AlertDialog.Builder(UserlistActivity.this, R.style.BrandedDialogStyle);
            } else {
                builder = new AlertDialog.Builder(UserlistActivity.this);
            }
            builder.setTitle(groupmember.getAlias());
            builder.setItems(opt_call_items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: // call
                            if (getService() != null && getService().getClient() != null) {
                                getService().startSession(new int[]{groupmember.getUserId(), getService().getClient().getUserId()});
                            }
                            break;
                        case 1: // chat
                            parent.startChat(groupmember);
                            break;
                        // When the map is not allowed the options have no position entry and index
                        // 2 is add-buddy; when the condition below fails, control falls through
                        // into case 3.
                        case 2: // Show user position
                            if (getService() == null || getService().getClient() == null) {
                                return;
                            }
                            if (getService().getClient().isMapAllowed() && parent.hasMapTab()) {
                                getService().setUserIdToFollow(groupmember.getUserId());
                                parent.switchTab(1);
                                break;
                            }
                        case 3: // Add ToContactList
                            boolean result = clientlistController.addBuddy(clientlistController.getClientData(groupmember.getUserId()));
                            if (result) {
                                // After a successful add the tab index depends on whether a map
                                // tab exists: 4 with one, 3 without.
                                parent.switchTab(parent.hasMapTab() ? 4 : 3);
                            } else {
                                Toast.makeText(getApplicationContext(), res.getString(R.string.users_context_menu_add_buddy_failed), Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                }
            });


            // D-pad left and right pass indexes 0 and 1 to setItemSelection, back dismisses, and
            // center clicks the selected entry through performItemClick so the onClick switch
            // above handles it; only the center key reports the event as consumed.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            Log.d(TAG, "TM7 switch tab to left level " + PTTService.getInstance().tm7level);
                            ListView listView = ((AlertDialog) dialog).getListView();
                            setItemSelection(listView, 0);
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            Log.d(TAG, "TM7 switch tab to right level " + PTTService.getInstance().tm7level);
                            ListView listView = ((AlertDialog) dialog).getListView();
                            setItemSelection(listView, 1);
                        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                            Log.d(TAG, "TM7 center " + PTTService.getInstance().tm7level);
                            ListView listView = ((AlertDialog) dialog).getListView();
                            int selectedPosition = listView.getSelectedItemPosition();
                            // With nothing selected the position is negative, and the key is
                            // consumed without a click.
                            if (selectedPosition < 0) {
                                return true;
                            }
                            try {
                                listView.performItemClick(listView.getAdapter().getView(selectedPosition, null, null),
                                        selectedPosition, listView.getAdapter().getItemId(selectedPosition));
                            } catch (Exception e) {
                                Log.e(TAG, "ListItem not accessible " + e);
                            }
                            return true;
                        } else {
                            Log.d(TAG, "TM7 delivers key Code " + keyCode);
                            return false;
                        }
                    }
                    return false;
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    };
}
