/*
 * Hotkey settings screen whose controls read and write hotkey options stored as properties on the
 * PTT client. Its whole layout is built in onCreateNoService: three buttons open the PTT button,
 * dispatcher session and SOS sub-screens. A radio group, a media button checkbox and two headset
 * checkboxes are first set from the client's current values, and only then get listeners that
 * write changes back. When no client is available, every checkbox shows unchecked and the
 * listeners write nothing.
 */
package com.elvirix.awesome.android.gui.preferences;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.PTTServiceActivity;

import de.zaldevex.telco.voip.api.PTTClient;

public class HotkeySettingsActivity extends PTTServiceActivity
{
   private final String TAG = getClass().getSimpleName();
   RadioGroup onScreenFunction = null;
   /**
    * Static flag shared across instances; it is cleared each time this screen starts.
    */
   public static boolean backRepeat = false;
   private PTTClient pttClient = null;
   public static int choice = 0;
   public static int customerButton = 0;

   @Override
   public void onStart()
   {
      super.onStart();
      backRepeat = false;
   }

   @Override
   public void onStop()
   {
      super.onStop();
   }

   @Override
   public synchronized void onResume()
   {
      super.onResume();
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
   }

   @Override
   public void onCreateService()
   {

   }

   @Override
   public void onCreateNoService()
   {
      Log.i(TAG, "Service Activity started");
      setContentView(R.layout.hotkey);

      Button gotoHotkeyPTTButtonSettings = (Button) findViewById(R.id.prefs_hotkey_ptt);
      gotoHotkeyPTTButtonSettings.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v)
         {
            Intent settingsActivity = new Intent(HotkeySettingsActivity.this, PTTButtonSettingsActivity.class);
            startActivity(settingsActivity);
         }
      });

      Button gotoHotkeyDispatcherSessionSettings = (Button) findViewById(R.id.prefs_hotkey_dispatcher_session);
      gotoHotkeyDispatcherSessionSettings.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            Intent settingsActivity = new Intent(HotkeySettingsActivity.this, DispatcherSettingsActivity.class);
            startActivity(settingsActivity);
         }
      });

      Button gotoSettingsSOSButtonSettings = (Button) findViewById(R.id.prefs_hotkey_sos_alert);
      gotoSettingsSOSButtonSettings.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v)
         {
            Intent settingsActivity = new Intent(HotkeySettingsActivity.this, SOSSettingsActivity.class);
            startActivity(settingsActivity);
         }
      });

      RadioGroup onScreenFunction = (RadioGroup) this.findViewById(R.id.prefs_group_function_onscreen_button);
      // The client is looked up once, and the listeners below use this same reference.
      pttClient = PTTService.getInstance().getClient();

      if (pttClient != null)
      {
         // Value 1 selects dispatcher, 2 selects dispatcher session, and any other value leaves
         // the radio group as the layout defines it.
         if (pttClient.getIntProperty("ptt.gui.hotkey.function", 0) == 1)
         {
            RadioButton dispatcher = (RadioButton) findViewById(R.id.prefs_onscreen_dispatcher);
            dispatcher.setChecked(true);
         }
         else if (pttClient.getIntProperty("ptt.gui.hotkey.function", 0) == 2)
         {
            RadioButton dispatcherSessionButton = (RadioButton) findViewById(R.id.prefs_onscreen_dispatcher_session);
            dispatcherSessionButton.setChecked(true);
         }
      }

      // The listener is attached after the initial check, so the setChecked calls above do not
      // write the property back.
      onScreenFunction.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
      {
         public void onCheckedChanged(RadioGroup group, int checkedId)
         {
            if (pttClient != null)
            {
               // Any other checked button stores 0.
               if (checkedId == R.id.prefs_onscreen_dispatcher)
                  pttClient.setIntProperty("ptt.gui.hotkey.function", 1);
               else if (checkedId == R.id.prefs_onscreen_dispatcher_session)
                  pttClient.setIntProperty("ptt.gui.hotkey.function", 2);
               else
                  pttClient.setIntProperty("ptt.gui.hotkey.function", 0);
            }
         }
      });

      CheckBox mediaButton = (CheckBox) findViewById(R.id.prefs_hotkey_media_button);
      // Only the value 2 counts as enabled; both the default 0 and the value 1 show as unchecked.
      mediaButton.setChecked(pttClient != null && pttClient.getIntProperty("ptt.gui.hotkey.mediabutton", 0) == 2);
      mediaButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            // The listener stores 2 for on and 1 for off, so once toggled the property is never 0
            // again.
            if (pttClient != null && isChecked)
               pttClient.setIntProperty("ptt.gui.hotkey.mediabutton", 2);
            else if (pttClient != null)
               pttClient.setIntProperty("ptt.gui.hotkey.mediabutton", 1);
         }
      });

     /**
      * menu customer button support
      */

      // samsung headset
      CheckBox samsungbutton = (CheckBox) findViewById(R.id.prefs_hotkey_samsung_button);

      // Headset support is a boolean property that defaults to false when it is missing.
      samsungbutton.setChecked(pttClient != null && pttClient.getBoolProperty("ptt_gui_hotkey_samsung_headset", false));

      samsungbutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {

         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            if (pttClient != null && isChecked)
               pttClient.setBoolProperty("ptt_gui_hotkey_samsung_headset", true);
            else if (pttClient != null)
               pttClient.setBoolProperty("ptt_gui_hotkey_samsung_headset", false);
         }

      });

      // Klein Electronics USB-C headset
      CheckBox kleinbutton = (CheckBox) findViewById(R.id.prefs_hotkey_kleinelectronics_usbc);
      kleinbutton.setChecked(pttClient != null && pttClient.getBoolProperty("prefs_hotkey_kleinelectronics_usbc", false));

      kleinbutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            if (pttClient == null)
               return;
            pttClient.setBoolProperty("prefs_hotkey_kleinelectronics_usbc", isChecked);
            // Enabling this headset forces the media button option off. For example, mediabutton 2
            // becomes 1 and the checkbox is unchecked. Unchecking the box fires its own listener,
            // which writes 1 again. A missing property reads as 1 here, so nothing changes.
            // Disabling the headset does not restore the media button.
            if (isChecked && pttClient.getIntProperty("ptt.gui.hotkey.mediabutton", 1) != 1)
            {
               pttClient.setIntProperty("ptt.gui.hotkey.mediabutton", 1);
               ((CheckBox) findViewById(R.id.prefs_hotkey_media_button)).setChecked(false);
               Log.i(TAG, "uncheck media button option due to incompatibility with Kleinelectronics Headset");
            }
         }
      });

   }
}
