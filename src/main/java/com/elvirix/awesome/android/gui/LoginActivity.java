/*
 * Runs the login screen of a push-to-talk client that drives a background PTTService and its
 * client. When the service is first bound, onCreateNoService starts the service, inflates a layout
 * and binds the views. onCreateService then either jumps to the tab screen when already connected,
 * or loads the stored account, wires the buttons and registers pttConnectorListener. The connect
 * button leads to doConnect, which either asks the server for an auto-configuration (IMSI login
 * without a password) or hands login data to the client through tryLogin. The outcome comes back
 * through onAutoConfig and the connector listener. Flags such as imsiLogin, advanced,
 * show2FactorTan, isLogout and isKicked, plus static fields of PTTService, decide what toggleView
 * shows and how disconnects are reported.
 */
package com.elvirix.awesome.android.gui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.audio.AndroidAudioManager;

import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.PTTClientSocket;
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTPlatform;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.ParameterDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTAutoConfigResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends PTTServiceActivity {

	private static final String TAG = LoginActivity.class.getSimpleName();
	
	/**
	 * Placeholder of spaces put into the password field when a password is stored, so the stored
	 * value itself is never shown; doConnect treats a field equal to it, or an empty field, as
	 * "use the stored password".
	 */
	private static final String BOGUS_PASSWORD = "        ";
	/**
	 * Property key for the chosen login mode; loadAccountData and onResume fall back to the key
	 * "ptt_imsi_login" when this one is absent.
	 */
	public static final String IMSI_LOGIN = "ptt.imsi.login";

	private final Handler mHandler = new Handler();
		
	/**
	 * Shown while a manual or auto-configured login is in progress; dismissed by the connector
	 * listener, by onStop, or when autoconfig takes over.
	 */
	private ProgressDialog connectDialog;
	/**
	 * Shown by toggleView while activeReconnect is set, so the user sees a stored login being
	 * resumed.
	 */
	private ProgressDialog connectingDialog;
	/**
	 * Set by the logout intent extra, by cancelling a pending connect and by exitPTT; while set,
	 * onCreateService does not forward to the tab screen and disconnect messages are not shown.
	 */
	private boolean isLogout = false;
	private boolean isKicked = false;
	private ProgressDialog autoConfigDialog;
	/**
	 * Toggled from the menu; when true, toggleView shows the server, port and TLS rows.
	 */
	private boolean advanced = false;
	/**
	 * Chooses between logging in with the IMSI and with customer plus username; it is only turned
	 * on while imsiNotAvailable is false.
	 */
	private boolean imsiLogin = false;
	private Menu loginmenu;
	private AlertDialog backgroundDialog;

	/**
	 * True when the client stored a logged-in state and auto login is enabled; makes toggleView
	 * open the cancelable connecting dialog.
	 */
	private boolean activeReconnect = false;
	/**
	 * Set when the server demands a two-factor TAN; shows the TAN row and makes tryLogin send a
	 * kick request built from the TAN.
	 */
	private boolean show2FactorTan = false;
	/**
	 * Counts consecutive network-error disconnects; the first two are silent and the third is
	 * shown, after which the count restarts at 0.
	 */
	private int nEcounter = 0;
	/**
	 * Password field content captured when the field gains focus, compared again when focus
	 * leaves.
	 */
	private String focusPassword = null;	

	private EditText usernameEditText;   
	private EditText customerEditText;
	private EditText serverEditText;
	private EditText passwordEditText;
	private EditText tanEditText;
	private EditText imsiEditText;
	private EditText portEditText;
	private Button registerButton;
	private Button connectButton;
	private TextView loginHintText;
	private CheckBox rememberCheckBox;
	private CheckBox useTlsCheckBox;
	private View tanText;
	
	// user data
	private String imsi;
	private String imei;
	private String msisdn;
	
	String[] permissions;
	/**
	 * Passcode from the client property "ptt.settings.passcode"; a non-empty value sets
	 * PTTService.hideLoginData, which locks the login fields until the passcode dialog is passed.
	 */
	private static String passCode = "";
	private ComponentName serviceComponent;
	/**
	 * Client id reported by the server for an already-logged-in or TAN disconnect; used in the
	 * kick request that follows.
	 */
	private int otherClientIdToDisconnect;
	private int tan;	

	/**
	 * Constant false, so every block guarded by D is skipped and its logging never runs.
	 */
	private static final Boolean D = false;
	/**
	 * On focus it removes the placeholder so the user types a fresh password; on blur it puts the
	 * placeholder back if the field was left empty, so the stored password is still used. The blur
	 * branch reads focusPassword, which is set only by an earlier focus gain.
	 */
	private final View.OnFocusChangeListener passwordFocusListener = new View.OnFocusChangeListener() {
	    public void onFocusChange(View v, boolean hasFocus) {
	        if(hasFocus){
	          focusPassword  = passwordEditText.getText().toString();
	          if(focusPassword.equalsIgnoreCase(BOGUS_PASSWORD)) {
	        	  passwordEditText.setText("");
	          } 
	        } else {	        	
		    if(focusPassword.equalsIgnoreCase(BOGUS_PASSWORD) && 
		        passwordEditText.getText().toString().equalsIgnoreCase("")) {
		        passwordEditText.setText(focusPassword);
		    }
	        }
	    }
	};

	// APN
	public static final Uri APN_TABLE_URI = Uri.parse("content://telephony/carriers");
	/**
	 * Updating this URI with an "apn_id" value makes that carrier row the preferred APN; querying
	 * it returns the current preferred row.
	 */
	public static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
	/**
	 * These APN fields are overwritten by getDefaultAPN and, for the "apn" value, by findAPN.
	 */
	public String APNname = "VoiceNet";
	public String APNpassword;
	public String APN = "ptt";
	public String APNmcc;
	public String APNmnc;
	public String APNnumeric;
	/**
	 * Row ids of the APN in use before login and of the "ptt" APN; -1 means not found yet, and
	 * loadAccountData searches for the "ptt" row only while pttAPN is below 0.
	 */
	private int formerAPN = -1;
	private int pttAPN = -1;
	private boolean APNpermission = false;
	 
	AlertDialog.Builder alertbox = null;
	AlertDialog alertDialog = null;     
	
	private boolean showPermissions = true; 
	/**
	 * Static so it survives activity recreation; true from tryAutoConfig until either callback of
	 * onAutoConfig runs, and the dialog's cancel handler reports a failure only while it is true.
	 */
	private static boolean autoConfigRunning = false;
	/**
	 * Request code for the system overlay-settings screen; onActivityResult handles it even when
	 * the result intent is null.
	 */
	private final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 2323;
	/**
	 * Number of delayed autoconfig retries already scheduled by onRequestFailed; retries stop
	 * after 13.
	 */
	private int times = 0;
	
	/**
	 * Set in the constructor and cleared in onDestroy, so getInstance returns null once the
	 * activity is destroyed.
	 */
	private static LoginActivity INSTANCE = null;
	
	/**
	 * Builder and dialog for the button menu are created on first use and then reused.
	 */
	private AlertDialog.Builder menuBuilder = null;
	private AlertDialog menuAPI33 = null;

	/**
	 * Static flag set when the SIM serial cannot be read; from then on switchLoginMethod forces
	 * username login and loadAccountData never enables IMSI login.
	 */
	public static boolean imsiNotAvailable = false;

	public LoginActivity() {
		// permissions requested on start, depending on the Android version
		if (Build.VERSION.SDK_INT >= 33) {
			permissions = new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO,
					Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
					Manifest.permission.READ_PRECISE_PHONE_STATE, Manifest.permission.READ_MEDIA_VIDEO,
					Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO,
					Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
					Manifest.permission.BLUETOOTH_SCAN};
		} else if (Build.VERSION.SDK_INT >= 31) {
			permissions = new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO,
					Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
					Manifest.permission.READ_PRECISE_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN};
		} else if (Build.VERSION.SDK_INT > 29) {
			permissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_ADMIN,
					Manifest.permission.BLUETOOTH, Manifest.permission.RECORD_AUDIO,
					Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PRECISE_PHONE_STATE,
					Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};
		} else if (Build.VERSION.SDK_INT == 29) {
			permissions = new String[]{Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH,
					Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};
		} else {
			permissions = new String[]{Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH,
					Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};
		}
		// The instance is published from the constructor, before onCreate, so getInstance can
		// return an activity whose views are not bound yet.
		INSTANCE = this;
	}
	
	// applies the system bar insets as padding to the layout
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final View view = findViewById(android.R.id.content);

    	// The content view is padded by the status and navigation bar insets, and returning
    	// CONSUMED keeps child views from applying the same insets again.
    	ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
        	Insets systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars() | WindowInsetsCompat.Type.statusBars());
        	view.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
        	return WindowInsetsCompat.CONSUMED;
        });
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (D) {
			Log.d(TAG, "onStart");
		}
		PTTService.permissionsGranted = checkPermissions(null, false);
		showPermissions = false;
	}
	
	/**
	 * Opens the system screen that lets this package draw over other apps, only on API 23 and
	 * above and only when that right is not granted yet; the answer comes back through
	 * onActivityResult.
	 */
	private void requestOverlayPermission () {	
	    if (Build.VERSION.SDK_INT >= 23) {
	    	if (!Settings.canDrawOverlays(this)) {
	    		Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
		        Uri.parse("package:" + getApplicationContext().getPackageName()));
	    		startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
	    	}
	    }
	}

	@Override
	protected void handleMessageActivity(Message msg) {
		switch (msg.what) {
		case PTTService.MSG_ON_DESTROY:
			Log.d(TAG, " finish activity!");
			finish();
			break;
		default:
			super.handleMessageActivity(msg);
			break;
		}
	}
	
	/**
	 * Posts to the UI thread so it can be called from callbacks; INVISIBLE keeps the form's space
	 * in the layout, unlike GONE.
	 */
	private void showInputElements(final boolean show) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout_inputform);
				if (show) {
					layout.setVisibility(View.VISIBLE);
				} else {
					layout.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * Fills the form from client properties: the password field only gets the placeholder, server
	 * and port come from getConnectData (field text or stored value), and TLS defaults to off
	 * because "ptt.notls" defaults to true. It then adjusts the APN for one client type, which
	 * needs getService to be non-null.
	 */
	public void loadAccountData() {
		if (getService() != null) {
			usernameEditText.setText(getService().getClient().getProperty("ptt.user"));
			if (getService().getClient().getProperty("ptt.password") != null) {
				passwordEditText.setText(BOGUS_PASSWORD);
			}
			customerEditText.setText(getService().getClient().getProperty("ptt.customer"));
			PTTConnectData connectData = getConnectData();
			serverEditText.setText(connectData.getServer());
			portEditText.setText(String.valueOf(connectData.getPort()));
			imsiLogin = !imsiNotAvailable && (getService().getClient().getBoolProperty(IMSI_LOGIN, getService().getClient().getBoolProperty("ptt_imsi_login", false)));
			if (D) {
				Log.d(TAG, "imsiLogin " + imsiLogin );
			}			
		    boolean useTls = !getService().getClient().getBoolProperty("ptt.notls", true);			
			if (D) {
				Log.d(TAG, "useTls: " + useTls);
			}
			useTlsCheckBox.setChecked(useTls);
		}
		
		// get access to APN
		APNpermission = this.checkWriteAPNSettings();
		if (D) {			
			Log.e(TAG, "Permission WRITE_APN_SETTINGS granted: " + APNpermission);
		}		
		if(this.getService().getClient().getClientType().getId() == 10) {
			if (APNpermission) {
				formerAPN  = getDefaultAPN();
				if (pttAPN < 0) {
					// there was no APN ptt on first login
					pttAPN = findAPN();
					if (D) {
						Log.e(TAG, "Found APN ptt " + pttAPN);
					}
					if (pttAPN != -1) setAPN(pttAPN);
					getService().formerAPN = formerAPN;
					getService().pttAPN = pttAPN;
				}	
			} 
		}
	}

	/**
	 * Saves the login when "remember" is checked or the checkbox is not shown, so brands that hide
	 * the checkbox always keep the login. The password stored is whatever loginData.getMd5password
	 * returns, while host and port are the raw field texts.
	 */
	private void storeAccountData(PTTLoginData loginData) {
		if (rememberCheckBox.isChecked() || !rememberCheckBox.isShown()) {
			PTTClient client = getService().getClient();
			client.setProperty("ptt.user", loginData.getUsername());
			client.setProperty("ptt.password", loginData.getMd5password());
			client.setProperty("ptt.customer", loginData.getCustomer());
			client.setProperty("ptt.host", serverEditText.getText().toString());
			client.setProperty("ptt.port", portEditText.getText().toString());
			client.setProperty(IMSI_LOGIN, "" + imsiLogin);
			client.setBoolProperty("ptt.notls", !useTlsCheckBox.isChecked());
			// store the read IMSI
			PTTService.getInstance().getClient().setProperty("ptt.imsi", imsi);
		}
	}

	@Override
	protected void onResume() {
		// check if UI is hidden
	    if (PTTService.getInstance() != null && (PTTService.getInstance().getClient().getBoolProperty("hidden_interface", false))) {
	    	moveTaskToBack(true);
	    }
		super.onResume();

		if (D) {
			Log.d(TAG, "onResume");
		}
		if (getService() != null) {
			// "connect.on.resume" is a one-shot request: it is cleared before the login runs, so
			// the next resume does not log in again.
			if (getService().getClient().getBoolProperty("connect.on.resume", false)) {
				// set value to false to avoid logging back in every time
				getService().getClient().setProperty("connect.on.resume", "false");
				Log.i(TAG, "resuming with register credentials");
				loadAccountData();
				toggleView();
				connectButtonAction.onClick(null);
			}
			setVolumeControlStream(AndroidAudioManager.audioStream);
		}
		// The login mode is recomputed because imsiNotAvailable may have been set meanwhile; if
		// IMSI login is no longer allowed, the form is switched to username entry.
		if (imsiLogin) {
			if (getService() != null && getService().getClient() != null) {
				imsiLogin = !imsiNotAvailable && (getService().getClient().getBoolProperty(IMSI_LOGIN, getService().getClient().getBoolProperty("ptt_imsi_login", false)));
				if (D) {
					Log.d(TAG, "onResume imsiLogin " + imsiLogin );
				}
				if (!imsiLogin) toggleView();
			}
		}
	}


	/**
	 * Chooses the password and the login path. The field text is used unless it is empty or the
	 * placeholder, else the stored "ptt.password". Example: stored password present and field
	 * still showing the placeholder gives the stored value. With no password at all and IMSI login
	 * on, the server is asked for an auto-configuration; otherwise tryLogin runs. A port field
	 * that is not a number throws NumberFormatException from getConnectData, which
	 * connectButtonAction turns into a toast.
	 */
	private void doConnect() throws IOException {
		isLogout = false;
		isKicked = false;
		
		if (getService() != null) {
			if (getService().getClient() == null) return;
			if (D) {
				Log.d(TAG, "#doConnect imsi " + imsi + " imei " + imei);
			}
			PTTConnectData connectData = getConnectData();		
			
			String realPassword = getService().getClient().getProperty("ptt.password"); 
			if ((passwordEditText != null) && ((passwordEditText.getText() != null) && (passwordEditText.getText().toString() != null) && !(passwordEditText.getText().toString().equals(BOGUS_PASSWORD) 
			    || passwordEditText.getText().toString().equals("")))) { 
				realPassword = passwordEditText.getText().toString(); 
			}			 
			
			// Cleared so an IMSI from an earlier attempt is not reused; readImsi fills it again.
			imsi = "";
			
			if (D) {
				Log.d(TAG, "imsiLogin " + imsiLogin  + " realPassword " + (realPassword != null ? "***" : null) +" TelephonyService " );
			}
			if (getSystemService(Context.TELEPHONY_SERVICE) != null){			
				readImsi();			
				if (((realPassword == null || realPassword.equals("")) && imsiLogin)) {
					tryAutoConfig(imei, imsi, msisdn, connectData);
				} else {
					tryLogin(connectData, realPassword);				
				}
			} else {
				Log.w(TAG, "IMSI/IMEI could not be read, TELEPHONY_SERVICE not present");
				tryLogin(connectData, realPassword);			
			}	
			
		} else {
			if (D) {
				Log.i(TAG, "can not send new userdata ... not connected to service");
			}
		}
	}

	/**
	 * Without READ_PHONE_STATE on Android M and above it only asks for the permission (answer code
	 * 144470, which calls readImsi again) and leaves imsi as it was. With the permission it reads
	 * the SIM serial on one platform and the subscriber id otherwise, plus device id and line
	 * number. Nulls become empty strings; toggleView runs whenever imsi is non-null, which
	 * includes the empty string doConnect sets.
	 */
	private void readImsi() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M  && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ) { 
				try { 
					requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 144470); 
					Log.e(TAG, "READ_PHONE_STATE permission not yet granted!"); 
				} catch (Exception e) { 
					Log.e(TAG, "requestPermission failed " + e); 
				} 
		} else { 
				try { 
					if (PTTService.getInstance() != null && PTTService.getInstance().getClient().getPlatform() == PTTPlatform.PLATTFORM_BLACKBERRY_10_PORT) {
						imsi = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();						
					} else {
						imsi = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
					}
					imei = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
					msisdn =((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
				} catch (Exception e) {	
					Log.i(TAG, "failed to access telephony component " + e.toString());
				}			
		} 
		if (imsi == null) {
			imsi = "";
		} else {
			toggleView(); // show username -> IMSI
		}

		if (imei == null) imei = "";
		if (msisdn == null) msisdn = "";
	}
	
	
	/**
	 * Accepts exactly six characters parsed as an int in 1..999999, otherwise returns -1.
	 * Examples: "012345" gives 12345, "000000" and "-12345" give -1. Non-digit text throws
	 * NumberFormatException, which tryLogin does not catch, so connectButtonAction shows the
	 * TAN/port error.
	 */
	private int readTAN() {
		int result = -1;
		if (tanEditText.getText().length() == 6) {
			Integer test = Integer.parseInt(String.valueOf(tanEditText.getText()));
			if (test > 0 && test < 1000000) {
				result = test.intValue();
			}
		}

		return result;
	}
	

	/**
	 * Returns at once when both IMSI and device id are empty. Otherwise it hides the form, shows a
	 * cancelable progress dialog and starts the request; cancelling reports "Canceled" through
	 * onAutoConfig.onRequestFailed while the request is still marked running.
	 */
	public void tryAutoConfig(String imei, String imsi, String msisdn, PTTConnectData connectData) {
		if (imsi.equals("") && imei.equals("")) {
			if (!PTTService.currentBrandingEasytalk && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			}
			return;
		}
				
		if (D) {
			Log.d(TAG, "#tryAutoConfig imsi " + imsi + " imei " + imei);
		}
		showInputElements(false);
		final OnCancelListener autoConfigCancelAction = new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				if (LoginActivity.autoConfigRunning) {
					LoginActivity.this.onAutoConfig.onRequestFailed(0, 0, "Canceled");
				}
			}
		};
		autoConfigDialog = ProgressDialog.show(this, getText(R.string.login_connecting), getText(R.string.login_connecting), true, true, autoConfigCancelAction);

		autoConfigRunning = true;
		startAutoConfig(imei, imsi, msisdn, connectData); 
	}
	
	
	/**
	 * A non-empty password is required. In TAN mode the TAN comes from PTTService.currentTAN when
	 * that is 0 or above, else from the field, and the kick request carries tan times the other
	 * client id. The cast to long happens before the multiplication, so 123456 * 70000 =
	 * 8641920000 does not overflow int. Then login data is built from the IMSI or from customer
	 * and username, handed to the client, saved, and a cancelable dialog is shown; the result
	 * arrives in pttConnectorListener.
	 */
	private void tryLogin(PTTConnectData connectData, String realPassword) throws IOException {
		if (realPassword != null && !realPassword.equals("")) {
			if (show2FactorTan) {
				if (PTTService.currentTAN < 0) {
					if (tanEditText != null && !tanEditText.equals("")) {
						tan = readTAN();
					}	
				} else {
					tan = PTTService.currentTAN;
				}

				Log.d(TAG, "tan is " + (tan > 0 ? "set" : "not set"));
				try {
					getService().getClient().reconnectKickOtherClient((long) tan * otherClientIdToDisconnect);
				} catch(Exception e) {
					Log.e(TAG, "Failed to reconnect, potentially missing file system access permission");
				}						
			}					
			try {
				PTTLoginData loginData = null;
				if (imsiLogin) {
					if (D) {
						Log.d(TAG, "#tryLogin imsi " + imsi + " imei " + imei);
					}
					if (imsi != null && ! imsi.equals("")) {
						loginData = new PTTLoginData(imsi, realPassword);
					} else {
						showMessage("Error: No access to IMSI");
						return;
					}
				} else {
					if (D) {
						Log.d(TAG, "#tryLogin username " + usernameEditText.getText().toString());
					}
					String userText = usernameEditText.getText().toString();
					if (userText != null && !userText.equals("")) {
						loginData = new PTTLoginData(customerEditText.getText().toString(), userText, realPassword);
					} else {
						showMessage("Error: No username");
						return;
					}
				}
				getService().getClient().setAccount(connectData, loginData);
				storeAccountData(loginData);
				showInputElements(false);
				isLogout = false;
				// Cancelling clears the account only while the client is not connected yet, and
				// marks a logout so the resulting disconnect shows no message.
				final OnCancelListener onCancelConnectionAction = new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// only do this if not connected yet
						if (getService() != null && getService().getClient() != null && !getService().getClient().isConnected()) {
							isLogout = true;
							try {
								getService().getClient().setAccount(null, null);
							} catch(Exception e) {
								Log.e(TAG, "Failed to reset account data, potentially missing file system access permission");
							}	
						}
						showInputElements(true);
					}
				};
				connectDialog = ProgressDialog.show(this, getText(R.string.login_connecting), getText(R.string.login_connecting), true, true, onCancelConnectionAction);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "IllegalArgumentException in LoginData", e);
				showMessage("Error: At least one required field is empty.");
			} catch (IllegalStateException e) {
				Log.w(TAG, "IllegalStateException in LoginData: " + e.getMessage());
				showMessage("Error: Client not (re-)started yet, try again.");
				getService().getClient().startClient();
			}
		} else {
			showMessage("Error: No password");
		}
	}

	/**
	 * Handles the server's auto-configuration answer. Result 1 or a missing auth type only logs;
	 * result 0 with auth type "0" logs in with the IMSI and the password in parameter 17, and with
	 * "1" uses username, customer and password from parameters 14, 15 and 16. Each successful path
	 * returns right after the connecting dialog is shown; every other path ends at the bottom,
	 * where the form comes back and the autoconfig dialog is dismissed.
	 */
	PTTResponseCallback onAutoConfig = new PTTResponseCallback() {
		@Override
		public void onResponseReceived(PTTPacket responsePacket) {
			autoConfigRunning = false;
			PTTAutoConfigResponse ac = (PTTAutoConfigResponse) responsePacket;

			if (ac.getResult() == 1) {
				Log.i(TAG, "AutoConfig is not enabled for this device");
			} else if (ac.getResult() == 0) {
				ParameterDescriptor authTypeParam = ac.getParamByKey(13);
				if (authTypeParam != null && authTypeParam.hasValue()) {
					String authType = authTypeParam.getValue();
					if (authType.equals("0")) { // IMSI
						String password = ac.getParamByKey(17).getValue();
						// The IMSI is read again only if it is null and the phone-state permission
						// is granted; on one platform a failure to read the SIM serial marks the
						// IMSI as unavailable and switches to username login.
						if (imsi == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && LoginActivity.this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)	{
							if (PTTService.getInstance() != null && PTTService.getInstance().getClient().getPlatform() == PTTPlatform.PLATTFORM_BLACKBERRY_10_PORT) {								
								try { 									
									imsi = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
								} catch (Exception e) {
									Log.i(TAG, "failed to access simserialnumber " + e.toString());
									imsiNotAvailable = true;
									switchLoginMethod();
								} 
							} else {
								try {
									imsi = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
								} catch (Exception e) {									
									Log.i(TAG, "failed to access subscriber id " + e.toString());
								}
							}
						}
						// Without an IMSI or a server password no login is possible, so the form
						// is restored and the dialog closed.
						if (imsi == null || password == null) {
							showInputElements(true);
							if (autoConfigDialog != null) {
								autoConfigDialog.dismiss();
							}
							return;
						}
						PTTLoginData loginData = new PTTLoginData(imsi, password);
						// Device info has the form "AndroidAPI<sdk>|<model>", for example
						// "AndroidAPI33|X" on API 33 with model "X".
						loginData.setDeviceTypeInfo("AndroidAPI" + Build.VERSION.SDK_INT + "|" + Build.MODEL);
						Log.d(TAG, "set device type info AndroidAPI" + Build.VERSION.SDK_INT + "|" + Build.MODEL);
						storeAccountData(loginData);

						if (PTTService.getInstance() != null && PTTService.getInstance().getClient() != null) {
							PTTService.getInstance().getClient().setProperty("ptt.imsi", imsi);
						}
						PTTConnectData connectData = getConnectData();
						try {
							getService().getClient().setAccount(connectData, loginData);
							showInputElements(false);
							isLogout = false;
							showAutoConfigConnecting();
							return;
						} catch (IOException e) {
							Log.e(TAG, "failed to connect exception " + e);
						}
					} else if (authType.equals("1")) { // username/password
						String username = ac.getParamByKey(14).getValue();
						String customer = ac.getParamByKey(15).getValue();
						String password = ac.getParamByKey(16).getValue();

						PTTLoginData loginData = new PTTLoginData(customer, username, password);
						loginData.setDeviceTypeInfo("AndroidAPI" + Build.VERSION.SDK_INT + "|" + Build.MODEL);
						storeAccountData(loginData);
						PTTConnectData connectData = getConnectData();
						try {
							getService().getClient().setAccount(connectData, loginData);
							showInputElements(false);
							isLogout = false;
							showAutoConfigConnecting();
							return;
						} catch (IOException e) {
							Log.e(TAG, "failed to connect exception " + e);
						}
					}
				} else {
					Log.i(TAG, "AutoConfig is not enabled for this device");	
				}
			}
			showInputElements(true);
			if (autoConfigDialog != null) {
				autoConfigDialog.dismiss();
			}
		}

		@Override
		public void onRequestFailed(int requestType, int errorType, String errorMessage) {
			autoConfigRunning = false;
			Log.d(TAG, "PTTAutoLoginRequest failed: " + errorMessage + " - err: " + errorType);
			showInputElements(true);
			if (autoConfigDialog != null) {
				autoConfigDialog.dismiss();
			}

			if (Build.MODEL.equalsIgnoreCase("t196_37m_34g_s_m0") && errorType == 201 && times < 13) {
				times++;
				delayAutoconfig(20000);
		    }
		}
	};
	

	/**
	 * The auto-config request runs on the service's executor instead of the calling thread; its
	 * answer is delivered to onAutoConfig.
	 */
	public void startAutoConfig(final String imei, final String imsi, final String msisdn, final PTTConnectData connectData) {
		
		class AutoConfigTask extends AsyncTask<Object, Void, Object> {
			@Override
			protected Object doInBackground(Object... params) {
				PTTService.getInstance().getClient().requestAutoConfig(imei, imsi, msisdn, connectData, onAutoConfig);
				return null;
			}
		} 
		new AutoConfigTask().executeOnExecutor(PTTService.getInstance().getExecutorService());
	}

	/**
	 * Maps a disconnect reason to user text, using string resources for some reasons and fixed
	 * English text for the rest; unlisted codes give "unknown reason".
	 */
	public String getReasonText(int reason) {
		final Resources res = getResources();
		switch (reason) {
		case PTTProtocol.PTT_DISCONNECT_REASON_NETWORK_ERROR:
			return res.getString(R.string.login_disconnect_reason_network_error);
		case PTTProtocol.PTT_DISCONNECT_REASON_LOGIN_REFUSED:
			return res.getString(R.string.login_disconnect_reason_authentication_failed);
		case PTTProtocol.PTT_DISCONNECT_REASON_LOGOUT:
			return "Logged out";
		case PTTProtocol.PTT_DISCONNECT_REASON_KICKED:
			return "Connection was kicked";
		case 9:
			return "You have no more licenses";
		case PTTProtocol.PTT_DISCONNECT_REASON_ALREADY_LOGGED_IN:
			return res.getString(R.string.login_disconnect_reason_already_logged_in);
		case PTTProtocol.PTT_DISCONNECT_REASON_TLS_REQUIRED:
			return res.getString(R.string.login_disconnect_reason_tls_required);
		case PTTProtocol.PTT_DISCONNECT_REASON_NO_CERTIFICATE:
			return res.getString(R.string.login_disconnect_reason_no_valid_certificate);
		case PTTProtocol.PTT_DISCONNECT_REASON_CANT_CONNECT:
			return "Failed to connect to server";
		case PTTProtocol.PTT_DISCONNECT_REASON_PROTOCOL_ERROR:
			return "Connection failed due to protocol error";
		case PTTProtocol.PTT_DISCONNECT_REASON_HOST_UNKNOWN:
			return "Host unknown (no route to host, no DNS)";
		case PTTProtocol.PTT_DISCONNECT_REASON_UDP_FAILED:
			return "No UDP socket connection";
		case PTTProtocol.PTT_DISCONNECT_REASON_SERVER_TOO_OLD:
			return "Server version is too old";
		case PTTProtocol.PTT_DISCONNECT_REASON_CLIENT_TOO_OLD:
			return "Client version is too old, please update";
		case PTTProtocol.PTT_DISCONNECT_REASON_2FACTOR_REQUIRED:
			return "2-Factor TAN required";
		default:
			return "unknown reason";
		}
	}

	/**
	 * Replaces the autoconfig dialog with a non-cancelable connecting dialog on the UI thread.
	 */
	private void showAutoConfigConnecting() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (autoConfigDialog != null) {
					autoConfigDialog.dismiss();
				}
				connectDialog = ProgressDialog.show(LoginActivity.this, getText(R.string.login_connecting), getText(R.string.login_connecting), true, false);
			}
		});
	}

	/**
	 * Can be called from any thread because the toast is posted to the UI thread.
	 */
	private void showMessage(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(LoginActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Also invoked with a null view from onResume and setAccountData. Clearing
	 * PTTService.updatemessage lets onPTTConnected bring the service to the foreground after the
	 * login. NumberFormatException from the TAN or port gives a toast; any other exception is only
	 * logged.
	 */
	private final OnClickListener connectButtonAction = new OnClickListener() {
		public void onClick(View v) {
			loginHintText.setVisibility(View.GONE);
			PTTService.updatemessage = false;
			try { 
				doConnect(); 
			} catch (NumberFormatException e) {
				showMessage("Error: Invalid number in TAN or port");
			} catch (Exception e) {
				Log.e(TAG, "Failed to connect, potentially missing file system access permission " + e);
			}
		};
	};

	/**
	 * A non-blank field wins over the stored value; a blank field takes the stored host or port
	 * (default port 4374) and writes it back into the field on the UI thread. Example: empty port
	 * field and no stored port gives 4374 and the field then shows "4374". Blankness is tested on
	 * trimmed text, but non-blank server text is used untrimmed.
	 */
	protected PTTConnectData getConnectData() {
		// use the stored host as default, if nothing else is set
		String serverName = getService().getClient().getProperty("ptt.host", "ptt.server.example");

		if (!serverEditText.getText().toString().trim().equals("")) {
			serverName = serverEditText.getText().toString();
		} else {
			final String finalServerName = serverName; // make sure serverName is a final
											// string
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					serverEditText.setText(finalServerName);
				}
			});
		}

		int serverPort = getService().getClient().getIntProperty("ptt.port", 4374);
		final int finalServerPort = serverPort;
		if (!portEditText.getText().toString().trim().equals("")) {
			serverPort = Integer.parseInt(portEditText.getText().toString());
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					portEditText.setText(Integer.toString(finalServerPort));
				}
			});
		}
		boolean useTls = useTlsCheckBox.isChecked();
		if (D) {			
			Log.d(TAG, "getConnectData l.510 useTls " + useTlsCheckBox.isChecked());
		}		

		return new PTTConnectData(serverName, serverPort, useTls);
	}
	
	/**
	 * Resets server, port and TLS from stored properties and sets the views directly, so it has to
	 * run on the UI thread.
	 */
	protected PTTConnectData reloadConnectData() {
		// use the stored host as default, if nothing else is set
		final String serverName = getService().getClient().getProperty("ptt.host", "ptt.server.example");
		serverEditText.setText(serverName);
		final int serverPort = getService().getClient().getIntProperty("ptt.port", 4374);		
		portEditText.setText(Integer.toString(serverPort));
		    boolean useTls = !getService().getClient().getBoolProperty("ptt.notls", true);
		useTlsCheckBox.setChecked(useTls);
		if (D) {			
			Log.d(TAG, "reloadConnectData l.523 useTls " + useTls);
		}		

		return new PTTConnectData(serverName, serverPort, useTls);
	}

	@Override
	public void onCreateNoService() {
		if (D) {
			Log.i(TAG, "LoginActivity onCreateNoService");
		}
		// start the PTT service, as foreground service on Android O or higher
		Intent intent = new Intent(this, PTTService.class);
		serviceComponent = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			serviceComponent = getApplication().startForegroundService(intent);
		} else {
			serviceComponent  = getApplication().startService(intent);
		}
		Log.e(TAG, "serviceConnection startService "+ intent + " application " + getApplication()  + "serviceComponent" + serviceComponent);
		isLogout = getIntent().getBooleanExtra("logout", false);
		isKicked = getIntent().getBooleanExtra("kicked", false);

		// check if UI is hidden
	    if (PTTService.getInstance() != null && PTTService.getInstance().getClient() != null && (PTTService.getInstance().getClient().getBoolProperty("hidden_interface", false))) {
	    	moveTaskToBack(true);
	    }
		if (getService() != null && getService().getClient() != null) {
			passCode = getService().getClient().getProperty("ptt.settings.passcode", "");
			PTTService.hideLoginData = !passCode.equals("");
			activeReconnect = getService().getClient().getBoolProperty("stored_login_state", false) && getService().getClient().getBoolProperty("pref_autologin", false);
		}
		if (D) {
			Log.i(TAG, "hideLoginData " + PTTService.hideLoginData);
		}

		// Two device models get their own layouts; each layout has to contain every view id looked
		// up below.
		if (Build.MODEL.equalsIgnoreCase("TELOX_TE320")) {
			setContentView(R.layout.login_te320);
		} else if (Build.MODEL.equalsIgnoreCase("PNC360S")) {
			setContentView(R.layout.login_pnc360);
		} else {
			setContentView(R.layout.login);
		}

		registerButton = (Button) findViewById(R.id.login_register);
		connectButton = (Button) findViewById(R.id.login_connect);
		imsiEditText = (EditText) findViewById(R.id.login_imsi_text);
		usernameEditText = (EditText) findViewById(R.id.login_username);
		customerEditText = (EditText) findViewById(R.id.login_customer);
		serverEditText = (EditText) findViewById(R.id.login_server);
		portEditText = (EditText) findViewById(R.id.login_port);
		passwordEditText = (EditText) findViewById(R.id.login_password);
		tanEditText = (EditText) findViewById(R.id.login_tan_text);
		tanText = findViewById(R.id.login_tan);
		if(passwordEditText != null) {
			passwordEditText.setOnFocusChangeListener(passwordFocusListener);
		}
		rememberCheckBox = (CheckBox) findViewById(R.id.login_autoLogin);
		// "Remember" starts checked, so logins are saved unless the user unchecks it.
		rememberCheckBox.setChecked(true);
		useTlsCheckBox = (CheckBox) findViewById(R.id.login_useTls);
		if (getService() != null) {
			boolean useTls = !getService().getClient().getBoolProperty("ptt.notls");
			if (D) {
				Log.d(TAG, "useTls Checkbox set to " + useTls);
			}
			useTlsCheckBox.setChecked(useTls);
			if (D) {			
				Log.d(TAG, "initalize l.558 useTls " + useTls);
			}			
		}
		loginHintText = (TextView) findViewById(R.id.login_hint_text);

		// On this OS the field shows the SIM serial number instead of the subscriber id, so its
		// label is changed.
		if (System.getProperty("os.name").equals("qnx")) {
			TextView tv = (TextView)findViewById(R.id.login_imsi);
			tv.setText("ICC-ID");
		}

		toggleView();
	  }


	  @Override
	  public void onCreateService() {
	    if ((PTTService.getInstance() != null) && (PTTService.getInstance().getClient().getBoolProperty("hidden_interface", false))) {
	    	moveTaskToBack(true);
	    }
		if (D) {
			Log.i(TAG, "LoginActivity onCreateService");
		}
		if (getService() != null) {
			passCode = getService().getClient().getProperty("ptt.settings.passcode", "");

			if (getSystemService(Context.TELEPHONY_SERVICE) != null) {
				String password = getService().getClient().getProperty("ptt.password");
				imsi = "";
				PTTConnectData connectData = getConnectData();

				readImsi();
			}
			PTTService.hideLoginData = !passCode.equals("");
		}
		if (getService().isConnected()) {
			if (D) {
				Log.i(TAG, "### Service connected");
			}
			if (!isLogout) {
				Intent intent = new Intent(this, ElvirixTabActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
			return;
		}
		loadAccountData();
		toggleView();
		registerButton.setOnClickListener(registerButtonAction);
		connectButton.setOnClickListener(connectButtonAction);
		findViewById(R.id.button_menu).setOnClickListener(menuButtonListener);
		// Connection results reach this screen only through this listener, which is registered
		// only on the not-connected path and removed at destroy.
		getService().getClient().addConnectorListener(pttConnectorListener);
		showInputElements(true);
	}


	@Override
	public void onDestroy() {
		Log.i(TAG, "Input channel onDestroy");
		if (getService() != null)
			getService().getClient().removeConnectorListener(pttConnectorListener);
		super.onDestroy();
		INSTANCE = null;
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D) {
			Log.i(TAG, "onActivityResult requestcode " + requestCode + " resultcode "+resultCode);
		}
        super.onActivityResult(requestCode, resultCode, data);
        // A missing result intent ends handling for every request code except the
        // overlay-permission request.
        if (data == null && requestCode != ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) return;
        // check result code
        switch (requestCode) {
        case 1:
            // Set user/password
            if (resultCode == RESULT_OK) {
                String user = data.getStringExtra("EXTRA_USERNAME");
                String password = data.getStringExtra("EXTRA_PASSWORD");
                usernameEditText.setText(user);
                passwordEditText.setText(password);
                rememberCheckBox.setChecked(true);
                useTlsCheckBox.setChecked(false);
                connectButton.performClick();
            }
            break;
        case ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE:
        	PTTService.getInstance().bringToForeground(true);
            break;
        }
    }
	
	@Override
	protected void onStop() {
		if (D) {
			Log.d(TAG, "onStop");
		}
		if (backgroundDialog != null) {
			backgroundDialog.dismiss();
		}
		if (connectDialog != null) {
			connectDialog.dismiss();
		}
		if (connectingDialog != null) {
			connectingDialog.dismiss();
		}
		super.onStop();
	}
	
	
	/**
	 * Ignored while the same dialog is already showing. "Yes" kicks the other client by id and
	 * shows a non-cancelable connecting dialog; "No" clears the account; cancelling drops the
	 * dialog reference.
	 */
	private void showAlreadyConnectedDialog(final int otherClientId) {
		if (alertDialog != null && alertDialog.isShowing()) {
			return;
		}

		final Resources res = getResources();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				alertbox = new Builder(LoginActivity.this);
				alertbox.setMessage(res.getString(R.string.LOGIN_DIALOG_ALREADY_LOGGED_IN));
				
				alertbox.setPositiveButton(res.getString(R.string.button_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {		
						isLogout = false;
						isKicked = false;
						try {
							getService().getClient().reconnectKickOtherClient(otherClientId);
						} catch(Exception e) {
							Log.e(TAG, "Failed to reconnect, potentially missing file system access permission");
						}
						showInputElements(false);
						connectDialog = ProgressDialog.show(LoginActivity.this, getText(R.string.login_connecting), getText(R.string.login_connecting), true, false);
					}
				});
				alertbox.setNegativeButton(res.getString(R.string.button_no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							getService().getClient().setAccount(null, null);
						} catch(Exception e) {
							Log.e(TAG, "Failed to reset account data, potentially missing file system access permission");
						}
					}
				});

				alertbox.setOnCancelListener(new DialogInterface.OnCancelListener() {
			        @Override
			        public void onCancel(DialogInterface dialog) {
						Log.e(TAG, "alreadyShownDialog canceled");
						dialog.dismiss();
						alertDialog = null;
			        }
			    });
				// display dialog
				try {
					alertDialog = alertbox.create();
					alertDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		loginmenu = menu;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.login_menu, menu);

		MenuItem advancedItem = menu.findItem(R.id.menu_advanced);
		if (advancedItem != null) {
			advancedItem.setChecked(advanced);
			if (advanced) {
				advancedItem.setIcon(R.drawable.menu_advanced_login_checked);
			} else {
				advancedItem.setIcon(R.drawable.menu_advanced_login);
			}
		}

		MenuItem imsiItem = menu.findItem(R.id.menu_imsi_login);
		if (imsiItem != null) {
			imsiItem.setChecked(imsiLogin);
			if (imsiLogin) {
				imsiItem.setIcon(R.drawable.menu_sim_checked);
			} else {
				imsiItem.setIcon(R.drawable.menu_sim);
			}
		}
		
		MenuItem changeLoginItem = menu.findItem(R.id.menu_change_login);
		if (changeLoginItem != null) {
			changeLoginItem.setChecked(!PTTService.hideLoginData);
			if (!PTTService.hideLoginData) {
				changeLoginItem.setIcon(R.drawable.menu_advanced_login_checked);
			} else {
				changeLoginItem.setIcon(R.drawable.menu_advanced_login);
			}
		}
		return true;
	}
	
	/**
	 * Only with hidden login data: opens the passcode dialog with request code 8, which
	 * updateLoginData closes again through finishActivity(8).
	 */
	private void enableChangeLoginData() {
		if (PTTService.hideLoginData) {
			Intent intent = new Intent(this, NotifyDialogsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("request", PTTService.PASSCODE_HANDLER);
			intent.putExtra("caller", 1);
			intent.putExtra("passcode", passCode);
			startActivityForResult(intent, 8);
		} 
	}
		
	public boolean switchLoginMethod() {
		// When the IMSI cannot be read, IMSI login is always switched off, regardless of branding
		// or hidden login data. Otherwise switching is allowed only when the IMSI is readable, the
		// login data is editable and the brand is neither of the two listed. The return value
		// tells whether the mode changed.
		if (imsiNotAvailable && imsiLogin) {
			imsiLogin = false;
			toggleView();
			return true;
		} else if (!imsiNotAvailable && !PTTService.hideLoginData && !AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_JORDAN) && !AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TALKIP_JORDAN2)) {
	        imsiLogin = !imsiLogin;
			toggleView();
			return true;
		}
		return false;
	}


	private void showAboutDialog() {
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
	}

	/**
	 * Toggles the advanced rows rather than opening a dialog.
	 */
	private void showAdvancedDialog() {
		advanced = !advanced;
		toggleView();
	}

	/**
	 * Clears the account, marks a logout and clears "stored_login_state", so the next start does
	 * not set activeReconnect; then stops the service and finishes.
	 */
	private void exitPTT() {
		try {
		 getService().getClient().setAccount(null, null);
		} catch(Exception e) {
			// ignore
		}
		isLogout = true;
		if (getService() != null) {
			getService().getClient().setBoolProperty("stored_login_state", false);
		}
		PTTService.updatemessage = false;
		PTTService.clientstart = true;	
		try {
			Intent intent = new Intent(this, PTTService.class);
			Log.e(TAG, "serviceConnection stopService " + intent + " application " + this.getApplication());
			getApplication().stopService(intent);
			if (D) {
				Log.d(TAG, "serviceConnection stopService " + intent + " application " + this.getApplication()  );
			}
		} catch(Exception e) {
			Log.e(TAG, "serviceConnection could not stop service!" + e );
		}
	
		finish();
	}
	private int[] menuOptions;
	/**
	 * Shows the menu as a list dialog. The first item switches the login mode and is titled after
	 * the mode it switches to. Clicks are mapped back through menuOptions to a string id; the
	 * dialog is created once and only shown again when not already showing.
	 */
	private void menuForAPI33() {
		int titleID;
		final Resources res = getResources();
		if (imsiLogin) {
			titleID = R.string.login_username;
		} else {
			titleID = R.string.login_imsi;
		}

		this.menuOptions = new int[]{titleID, R.string.menu_advanced, R.string.menu_about, R.string.menu_change_login, R.string.menu_exit};
				
		final List<CharSequence> items = new ArrayList<CharSequence>();
		for (int v : this.menuOptions) {
			items.add(res.getString(v));
		}

		if (menuBuilder == null) {
			menuBuilder = new AlertDialog.Builder(this);

			// Some brands get a branded dialog style; this is decided only when the builder is
			// first created.
			if (PTTService.currentBranding.equals(PTTClientType.BRAND_EASYTALK_UH) ||
					PTTService.currentBranding.equals(PTTClientType.BRAND_EASYTALK_YT) ||
					PTTService.currentBranding.equals(PTTClientType.BRAND_EASYTALK_CELLCOM) ||
					PTTService.currentBranding.equals(PTTClientType.BRAND_EASYTALK_MAGAL_OVERVIEW) ||
					PTTService.currentBranding.equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) ||
					AndroidPTTClient.clientType().equals(PTTClientType.BRAND_GO_TS_OVERVIEW)) {
				menuBuilder = new AlertDialog.Builder(this, R.style.BrandedDialogStyle);
			}

			CharSequence[] optionsTitles = items.toArray(new CharSequence[0]);
			menuBuilder.setTitle(getApplicationInfo().loadLabel(getPackageManager()).toString());
			menuBuilder.setItems(optionsTitles, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					int clickedItem = menuOptions[item];
					if (clickedItem == R.string.menu_exit) {
						exitPTT();
					} else if (clickedItem == R.string.menu_advanced) {
						showAdvancedDialog();
					} else if (clickedItem == R.string.menu_about) {
						showAboutDialog();
					} else if (clickedItem == R.string.menu_change_login) {
						enableChangeLoginData();
					} else {
						switchLoginMethod();
					}
					dialog.dismiss();
				}
			});

		}
	
		if(menuAPI33 == null) {
			menuAPI33 = menuBuilder.create();
		} else {
			if(menuAPI33.isShowing()) return;
		}
		menuAPI33.show();
	}

	OnClickListener menuButtonListener = new OnClickListener() {
		@Override
		public void onClick(View view) { 
			menuForAPI33(); 
		}
	};		



	/**
	 * The registration screen returns with request code 1, handled in onActivityResult.
	 */
	private final OnClickListener registerButtonAction = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
			startActivityForResult(intent, 1);
		}
	};
	
	/**
	 * Works out row visibility from brand, imsiLogin, advanced and show2FactorTan. Enterprise
	 * brands always show the IMSI row and hide register and remember; other brands show the IMSI
	 * row only in IMSI mode and the customer row only in advanced mode. It then shows the current
	 * IMSI read-only, applies the passcode lock and, with activeReconnect, opens the connecting
	 * dialog.
	 */
	public void toggleView() {
		if (D) {
			Log.d(TAG, "toggle view imsiLogin " + imsiLogin);
		}
		
		final int showImsi;
		final int showUsername;
		final int showCustomer;
		final int showServer;
		final int showRegisterButton;
		final int showRememberCheckBox;
		final int showUseTlsCheckBox;
		final int showTanText;

		if (AndroidPTTClient.clientType().isEnterpriseBrand()) {
			showImsi = View.VISIBLE;
			showUsername = imsiLogin ? View.GONE : View.VISIBLE;
			showCustomer = imsiLogin ? View.GONE : View.VISIBLE;
			// UsernameText
			showServer = advanced ? View.VISIBLE: View.GONE;
			showRegisterButton = View.GONE;
			showRememberCheckBox =  View.GONE;
			showUseTlsCheckBox = advanced ? View.VISIBLE: View.GONE;
		} else {
			showImsi = imsiLogin ? View.VISIBLE: View.GONE;
			showUsername = imsiLogin ? View.GONE : View.VISIBLE;
			showCustomer = advanced ? View.VISIBLE: View.GONE;
			showServer = advanced ? View.VISIBLE: View.GONE;
			showRegisterButton = View.VISIBLE;
			showRememberCheckBox = View.VISIBLE;
			showUseTlsCheckBox = advanced ? View.VISIBLE: View.GONE;
		}
		if (show2FactorTan) {
			showTanText = View.VISIBLE;
		} else {
			showTanText = View.GONE;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.login_imsi).setVisibility(showImsi);
				imsiEditText.setVisibility(showImsi);
				tanEditText.setVisibility(showTanText);
				tanText.setVisibility(showTanText);
			}
		});

		String imsiText = "";
		if (getSystemService(Context.TELEPHONY_SERVICE) != null) {
			String imsi_t = "";
			// If the SIM serial cannot be read here, the IMSI is marked unavailable and
			// switchLoginMethod calls toggleView again; in that second run switchLoginMethod
			// returns false, because IMSI login is already off, so the recursion stops.
			if (System.getProperty("os.name").equals("qnx")) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ) {
					// just ignore
				} else {
					try {
						imsi_t = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
					} catch (Exception e) {
						Log.e(TAG, "failed to access simserialnumber "  + e.toString());
						imsiNotAvailable = true;
						switchLoginMethod();
					}
				}
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ) {
					// just ignore
				} else {
					try {
						imsi_t = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
					} catch (Exception e) {
						Log.e(TAG, "failed to access subscriber id "  + e.toString());
					}
				}
			}
			if (imsi_t != null) {
				imsiText = imsi_t;
			}
		} else {
			Log.w(TAG, "IMSI could not be read, TELEPHONY_SERVICE not present");
		}

		final String imsiFinal = imsiText;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				imsiEditText.setText(imsiFinal);
				imsiEditText.setEnabled(false);
				if (imsiLogin) {
					imsiEditText.requestFocus();
					imsiEditText.selectAll();
				}

				findViewById(R.id.login_username_text).setVisibility(showUsername);
				usernameEditText.setVisibility(showUsername);

				findViewById(R.id.login_customer_text).setVisibility(showCustomer);
				customerEditText.setVisibility(showCustomer);

				findViewById(R.id.login_server_text).setVisibility(showServer);
				serverEditText.setVisibility(showServer);
				findViewById(R.id.login_port_text).setVisibility(showServer);
				portEditText.setVisibility(showServer);

				registerButton.setVisibility(showRegisterButton);
				rememberCheckBox.setVisibility(showRememberCheckBox);
				useTlsCheckBox.setVisibility(showUseTlsCheckBox);
			}
		});

		updateLoginData(PTTService.hideLoginData);
		if(activeReconnect) {
			// Cancelling the reconnect dialog restores the form when login data is editable, or
			// opens the passcode dialog (request code 8) when it is hidden.
			final OnCancelListener autoConfigCancelAction = new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					if (!PTTService.hideLoginData) {
						showInputElements(true);
						if (D) {
							Log.d(TAG, "connectingDialog was canceled, but hideLoginData is not activated");
						}
					} else {
						Intent intent = new Intent(LoginActivity.this, NotifyDialogsActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("request", PTTService.PASSCODE_HANDLER);
						intent.putExtra("passcode", passCode);
						intent.putExtra("caller", 1);

						startActivityForResult(intent, 8);
						if(D) {
							Log.d(TAG, "connectingDialog was canceled, hideLoginData is active");
						}
					}
				}
			};
			final OnDismissListener onDismissConnectionAction = new OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if (D) {
						Log.d(TAG, "connectingDialog was dismissed");
					}
				}
			};
			// Any earlier connecting dialog is closed first, so repeated calls leave only one
			// open.
			if (connectingDialog != null) {
				connectingDialog.dismiss();
			}
			connectingDialog = ProgressDialog.show(this, getText(R.string.login_connecting), getText(R.string.login_connecting), true, true, autoConfigCancelAction);
			connectingDialog.setOnDismissListener(onDismissConnectionAction);
			connectingDialog.setCanceledOnTouchOutside(false);
		}
	}
	
	// sets the given APN as preferred APN
	public boolean setAPN(int id) { 
	        final ContentResolver resolver = getContentResolver(); 
	        final ContentValues values = new ContentValues(); 
	        boolean result = false;
	        
	        values.put("apn_id", id); 
	        
	        try { 
	        	resolver.update(PREFERRED_APN_URI, values, null, null); 
	            final Cursor c = resolver.query(PREFERRED_APN_URI, new String[] { 
	                "name", "apn" }, "_id=" + id, null, null); 
	            if (c != null) { 
	                c.close(); 
	                result = true;
	                } 
	        } 
	        catch (SQLException e) { 
	        	Log.d(TAG, "" + e); 
	        } 
	        Log.e(TAG, "APN ptt was set");
	        return result;
	}
	
	//searches for APN ptt
	private int findAPN() {
		int pttAPN  = -1;
		short id = -1;
		Uri current_apn = APN_TABLE_URI;
		String where =  "apn= ?";
		String [] projection = new String [] {"name", "apn", "_id", "mnc", "mcc", "numeric", "password"};
		String [] selectionArgs = null;
		selectionArgs = new String [] {"ptt"};
		
		Cursor c = getContentResolver().query(current_apn, projection, where, selectionArgs, null);
		if (c == null) {		
			Log.e(TAG, "An error occured while searching for APN ptt");
		} else {
			if (c.getCount() < 1) {
				Log.e(TAG, "No ptt APN found, Search was not successfull");
				c.close();
			} else {
				c.moveToFirst();		
				id = c.getShort(c.getColumnIndex("_id"));	
				while (!c.isAfterLast()) {
					id = c.getShort(c.getColumnIndex("_id"));
					APN = c.getString(c.getColumnIndex("apn"));
					if (D) {
						Log.i(TAG, "Found APN Id " + id + " apn " + APN);
					}
					if (APN.equals("ptt")) {
						pttAPN = id;
						break;
					}
					c.moveToNext();
				}
				
				c.close();
			}
		}
		return pttAPN;
	}
	
	// gets the ID of the preferred APN
	private int getDefaultAPN() {
		int id = -1;
	    Cursor c = getContentResolver().query(PREFERRED_APN_URI, null, null, null, null);
		if (c == null) return id;
		if (!c.moveToFirst()) {
			c.close();
			return id;
		}
		id = c.getShort(c.getColumnIndex("_id"));
		APNname = c.getString(c.getColumnIndex("name"));
		APNpassword = c.getString(c.getColumnIndex("password"));
		APN = c.getString(c.getColumnIndex("apn"));
		APNmcc = c.getString(c.getColumnIndex("mcc"));
		APNmnc = c.getString(c.getColumnIndex("mnc"));
		APNnumeric = c.getString(c.getColumnIndex("numeric"));
		if (D) {
			Log.i(TAG, "Preferred APN Id " + id  + " name " + APNname + " apn " + APN + " mnc " + APNmnc + " mcc " + APNmcc + " numeric " + APNnumeric);			
		}
		if (APN.equals("ptt")) pttAPN = id; 
		c.close();
		return id;
	}
	
	// opens the APN dialog
	private void showAPNDialog() {
		Intent intent = new Intent(this, NotifyDialogsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("request", PTTService.APN_DIALOG_HANDLER);
		LoginActivity.this.startActivity(intent);
		
	}
	 	
	// checks whether the app may change the APN settings
	private boolean checkWriteAPNSettings() {
	    return getService().getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_APN_SETTINGS) == 
	        PackageManager.PERMISSION_GRANTED;
	}
	
	public static LoginActivity getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Locks or unlocks the login fields; the TLS box is made unclickable instead of disabled.
	 * finishActivity(8) closes the passcode dialog if one was started with that code.
	 */
	public void updateLoginData(final boolean hideLoginData) {
		if(D) {
		  Log.d(TAG, "update LoginData view, hideLoginData " + hideLoginData);
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				usernameEditText.setEnabled(!hideLoginData);
				customerEditText.setEnabled(!hideLoginData);
				serverEditText.setEnabled(!hideLoginData);
				portEditText.setEnabled(!hideLoginData);
				passwordEditText.setEnabled(!hideLoginData);
				useTlsCheckBox.setClickable(!hideLoginData);
			}
		});
		finishActivity(8);
	}
	
	/**
	 * Fills the fields named in the intent extras, then logs in. runOnUiThread runs the block at
	 * once only when already on the UI thread; from another thread it is queued, and
	 * connectButtonAction may read the fields before it runs.
	 */
	public void setAccountData(final Intent intent) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(intent.hasExtra("Name")) {
					usernameEditText.setText(intent.getStringExtra("Name"));
				}
				if(intent.hasExtra("Password")) {
					passwordEditText.setText(intent.getStringExtra("Password"));
				}	
				if(intent.hasExtra("IMSI")) {
					imsiEditText.setText(intent.getStringExtra("IMSI"));
				}	
				if(intent.hasExtra("Organisation")) {
					customerEditText.setText(intent.getStringExtra("Organisation"));
				}
				if(intent.hasExtra("Server")) {
					serverEditText.setText(intent.getStringExtra("Server"));
				}
				if(intent.hasExtra("Port")) {
					portEditText.setText(intent.getStringExtra("Port"));
				}
			}
		});
		connectButtonAction.onClick(null);
	}	
	
	// requires android api >= 23
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissionNames, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissionNames, grantResults);
		Log.e(TAG, "requestPermissions onRequestPermissionsResult! code " + requestCode);
		switch (requestCode) {
		case 284280:
			if (grantResults.length > 0) {
				int state = grantResults[0];
				switch (state) {
				case PackageManager.PERMISSION_DENIED:
					break;
				case PackageManager.PERMISSION_GRANTED:
					break;
				}
			}
			break;
		case 629145:
			// index walks permissionNames in step with grantResults; every denied name goes into
			// PTTService.missingPermissions, and a granted phone state refreshes the IMSI at once.
			int index = 0;
			PTTService.missingPermissions = new ArrayList<String>();
			for (int state: grantResults) {
				if(state != PackageManager.PERMISSION_GRANTED) {
					PTTService.missingPermissions.add(permissionNames[index]);
				}
				if (permissionNames[index].equals(Manifest.permission.READ_PHONE_STATE) && (state == PackageManager.PERMISSION_GRANTED)) {
					readImsi();
					toggleView();
				}
				index++;
			} 
			
			// On API 29 and above, when the background-location dialog is shown, proceedWithLogin
			// is reached through the 74567 result; otherwise it is called directly here.
			if (Build.VERSION.SDK_INT >= 29) {
				if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
					showBackgroundLocationPermissionDialog();
					Log.d(TAG, "showBackgroundLocationPermission Build Model " + Build.MODEL);
				} else {
					proceedWithLogin();
				}
			} else {
				proceedWithLogin();
			}
			break;
		case 74565:
			if (grantResults.length > 0) {
				int state = grantResults[0];
				if (state == PackageManager.PERMISSION_GRANTED) {
					Log.e(TAG, "requestPermission fine location worked!");
				}
			}			
			break;
		case 74567:
			if (grantResults.length > 0) {
				int state = grantResults[0];
				if (state == PackageManager.PERMISSION_GRANTED) {
					Log.e(TAG, "requestPermission background location worked!");
				}
			}
			proceedWithLogin();
			break;
		case 74566:
			if (grantResults.length > 0) {
				int state = grantResults[0];
				if (state == PackageManager.PERMISSION_GRANTED) {
					Log.e(TAG, "requestPermission coarse location worked!");
				}
			}
			break;
		case 144470:
			if (grantResults.length > 0) {
				int state = grantResults[0];
				if (state == PackageManager.PERMISSION_GRANTED) {
					Log.e(TAG, "requestPermission phone state worked!");
					readImsi();
					toggleView();
				}
			}
			break;
		case 144471:
			if (grantResults.length > 0) {
				int state = grantResults[0];
			}
			break;
		}
	}

	/**
	 * Asks for the overlay right except on two device models, and restarts the service's connect
	 * cycle if it was suspended.
	 */
	private void proceedWithLogin() {
		// login is requested after grant is received
		if (!(Build.MODEL.equalsIgnoreCase("TELO_TE300") || Build.MODEL.equalsIgnoreCase("TELO_TE300K"))) {
			requestOverlayPermission();
		}
		if (PTTService.suspendConnectCycle) {
			try {
				Log.d(TAG, "startConnectCycle proceedWithLogin 1691");
				PTTService.getInstance().startConnectCycle();
			} catch (IOException | NullPointerException e) {
				Log.e(TAG, "failed to startConnectCycle " + e);
			}
		}
	}

	/**
	 * Non-cancelable mode collects every missing permission from the start-up list and returns
	 * true without a request when none is missing. Cancelable mode, used by the
	 * background-location dialog, requests only ACCESS_BACKGROUND_LOCATION with code 74567 on
	 * Android Q and above. Whenever a request is sent the result is false; below Android M it is
	 * always true.
	 */
	private boolean checkPermissions(List<String> permissionsList, boolean cancelable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (permissionsList == null) {
				permissionsList = new ArrayList<String>();
			}
			int MY_PERMISSIONS_REQUEST = 629145;

			if (!cancelable) {
				for (String permission : permissions) {
					if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
						permissionsList.add(permission);
					}
				}
				if (permissionsList.isEmpty()) return true;
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					MY_PERMISSIONS_REQUEST = 74567;
					permissionsList = Collections.singletonList(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
				}
			}
			String[] permissionsTemp = new String[permissionsList.size()];
			permissionsList.toArray(permissionsTemp);

			try {
				requestPermissions(permissionsTemp, MY_PERMISSIONS_REQUEST);
			} catch (Exception e) {
				Log.e(TAG, "requestPermission failed " + e);
			}
		} else {
			return true;
		}
		return false;
	}

	private void showBackgroundLocationPermissionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.dialog_permission_background_title));
		String defaultMessage = getResources().getString(R.string.dialog_permission_background_summary);
		try {
			// The summary is formatted with the app name; if formatting throws, the unformatted
			// summary is kept.
			defaultMessage = String.format(getResources().getString(R.string.dialog_permission_background_summary, getResources().getString(R.string.app_name)));
		} catch (Exception e) {
			Log.e(TAG, "String format did not match! " + R.string.dialog_permission_background_summary);
		}
		builder.setMessage(defaultMessage);
		builder.setCancelable(true);
		builder.setPositiveButton(getResources().getString(R.string.button_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						PTTService.permissionsGranted = checkPermissions(null, true);
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(getResources().getString(R.string.button_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						PTTService.permissionsGranted = checkPermissions(null, true);
						dialog.dismiss();
					}
				});
		backgroundDialog = builder.create();
		backgroundDialog.setCanceledOnTouchOutside(false);
		backgroundDialog.show();
	}

	/**
	 * Returns false without a service or without a known download version; otherwise opens the
	 * update dialog with URL and version.
	 */
	public boolean showUpdateNotification() {
		Log.d(TAG, "triggerNotification showUpdateNotification " );
		if (PTTService.getInstance() == null || PTTService.getInstance().getDownloadVersion() == null) return false;
		Intent intent = new Intent(LoginActivity.this, NotifyDialogsActivity.class);
			
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);  
		intent.putExtra("request", PTTService.UPDATE_HANDLER);  
		intent.putExtra("softwareupdateUrl", PTTService.getInstance().getDownloadUrl());
		intent.putExtra("softwareupdateVersion", PTTService.getInstance().getDownloadVersion());
		startActivity(intent);
		return true;	
	}

	private TimerTask AutoConfigTask;
	private Timer AutoConfigTimer;
	
	/**
	 * Handles messages sent to mMessenger; only the show-update message is handled here.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (D) {
				Log.d(TAG, "received message from PTTService " + msg.toString());
			}
			switch (msg.what) {
			case PTTService.MSG_SHOW_UPDATE:
				showUpdateNotification();
				if (D) {
					Log.d(TAG, "ScreenActive added flag");
				}
				break;
			default: {
				super.handleMessage(msg);
			}
			}
		}
	}

	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Replaces any pending retry with a one-shot Timer that starts the connect cycle after delay
	 * milliseconds. Each call creates a new Timer and so a new thread, which is why Looper.prepare
	 * runs only once on that thread and gives it a message queue.
	 */
	public void delayAutoconfig(int delay) {
		cancelAutoconfig();
		if (D) {
			Log.d(TAG, "delay autoconfig started");
		}
		AutoConfigTimer = new Timer("autoConfTimer");
		AutoConfigTask = new TimerTask() {
			@Override
			public void run() {
				try {
					Looper.prepare();
					Log.d(TAG, "startConnectCycle delayAutoconfig 1783");
					PTTService.getInstance().startConnectCycle();	
				} catch (Exception e) {	
					Log.e(TAG, "failed to startConnectCycle " + e);					
				} 
			}
		};
		AutoConfigTimer.schedule(AutoConfigTask, delay);
	}

	/**
	 * With nothing scheduled both references are null and only get cleared again; exceptions from
	 * cancelling the timer are logged.
	 */
	public void cancelAutoconfig() {
		if (D) {
			Log.d(TAG, "Delay autoconfig cancelled");
		}
		if (AutoConfigTask != null) {

			AutoConfigTask.cancel();
		}
		if (AutoConfigTimer != null) {
			try{
				AutoConfigTimer.cancel();
				AutoConfigTimer.purge();
				
			}catch(Exception e){
				Log.e(TAG, "Exception while canceling ScreenActiveTimer " + e.toString());
			}
		}	
		AutoConfigTask = null;
		AutoConfigTimer = null;
	}
	
	/**
	 * Receives connection results for this screen. On connect it closes the progress dialog and
	 * hides the hint. If the screen is not finishing, it brings the service to the foreground
	 * unless updatemessage is set, then finishes.
	 */
	private final PTTConnectorListener pttConnectorListener = new PTTConnectorListener() {
		@Override
		public void onPTTConnected(PTTClientSocket client, ClientDescriptor clientDescriptor) {
			if (D) {
				Log.i(TAG, "onPTTConnected ---- isLogout " + isLogout + " isFinishing " + isFinishing());
			}
			if (connectDialog != null) {
				connectDialog.dismiss();
			}
			// listeners are called on the client's thread; a view may only change on the UI thread
			runOnUiThread(() -> loginHintText.setVisibility(View.GONE));
			
			if (!isFinishing()) {
				if (!PTTService.updatemessage) {
					if (PTTService.getInstance() != null && PTTService.getInstance().isConnected()) {
						// must always bring to the foreground
						PTTService.getInstance().bringToForeground(true); 
					} else if (PTTService.getInstance() != null) {
						Log.e(TAG, "service connected, but client not connected to server");
						PTTService.getInstance().bringToForeground(true); 						
					} else {
					 Log.e(TAG, "no service connected to GUI, but client connected to server");	
					}	
				}
				finish();
			}
		}

		@Override
		public void onPTTDisconnected(boolean wasConnected, int reason, String message, int otherClientId) {
			if (D) {
				Log.i(TAG, "onPTTDisconnected " + wasConnected + " - " + PTTProtocol.getReasonText(reason));
			}
			switch (reason) {
			case PTTProtocol.PTT_DISCONNECT_REASON_ALREADY_LOGGED_IN: // already connected
				otherClientIdToDisconnect = otherClientId;
				showAlreadyConnectedDialog(otherClientId);
				break;
			case PTTProtocol.PTT_DISCONNECT_REASON_PROTOCOL_ERROR: // protocol error
				if (D) {
					Log.i(TAG, "PTT_DISCONNECT_REASON_PROTOCOL_ERROR");
				}
				break;
			case PTTProtocol.PTT_DISCONNECT_REASON_2FACTOR_REQUIRED: // 2-factor TAN required, continues with the network log
				otherClientIdToDisconnect = otherClientId;
				show2FactorTan = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
				
						toggleView();
					}
				});
			case PTTProtocol.PTT_DISCONNECT_REASON_NETWORK_ERROR:
			case PTTProtocol.PTT_DISCONNECT_REASON_CANT_CONNECT:
			case PTTProtocol.PTT_DISCONNECT_REASON_HOST_UNKNOWN:
				if (D) {
					Log.i(TAG, "PTT_DISCONNECT_REASON_... (Network)");
				}
				break;
			case PTTProtocol.PTT_DISCONNECT_REASON_UNKNOWN:
				if (D) {
					Log.i(TAG, "disconnected with unknown reason");
				}
				break;
			default:
				try { 
				getService().getClient().setAccount(null, null);
				} catch(Exception e) {
					Log.e(TAG, "onDisconnect: default - "+e.getMessage());
				} 
				
			}
			showInputElements(true);
			if (connectDialog != null) {
				connectDialog.dismiss();
			}
			if (!isFinishing() && !isLogout && !isKicked) {
				// Example: network errors one and two only raise the counter to 1 and 2; the third
				// shows the reason and resets it to 0, as does any other reason.
				if (reason == PTTProtocol.PTT_DISCONNECT_REASON_NETWORK_ERROR && nEcounter < 2) {
					nEcounter++;
					if(D) {
						Log.d(TAG, "Network Error nr " + nEcounter);	
					}
				} else if (reason == 4) {
					showMessage(getReasonText(reason) + ", " + message);
					if ("deactivated".equalsIgnoreCase(message)) {
						runOnUiThread(() -> loginHintText.setVisibility(View.VISIBLE));
					}	
					nEcounter = 0;		
				} else if (reason == PTTProtocol.PTT_DISCONNECT_REASON_ALREADY_LOGGED_IN) {
					// not reported, the already-connected dialog is shown instead
					nEcounter = 0;
				} else {
					// With hidden login data no reason is shown.
					if (!PTTService.hideLoginData) showMessage(getReasonText(reason));
					nEcounter = 0;
				}
			}		
		}
	};

}
