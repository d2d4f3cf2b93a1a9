package com.elvirix.awesome.android.gui.preferences;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;

/**
 * Learns the hardware key of the dispatcher session function ("elvirix" preference "dbutton").
 */
public class DispatcherSettingsActivity extends PTTButtonSettingsActivity {

	@Override
	protected int getLayout() {
		return R.layout.dispatcher;
	}

	@Override
	protected String getKey() {
		return "dbutton";
	}

	@Override
	protected void apply(int keyCode) {
		PTTService.dButton = keyCode;
	}
}
