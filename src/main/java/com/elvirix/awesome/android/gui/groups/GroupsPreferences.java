package com.elvirix.awesome.android.gui.groups;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.elvirix.awesome.R;

/**
 * The settings of a group to create or change. It shows the extras GroupsActivity sends, and save
 * returns them (groupId unchanged, the three moderation flags, mode as the group type, an index
 * into mode_array) with confirmed set; abort or back returns nothing and clears confirmed.
 */
public class GroupsPreferences extends Activity {

	/**
	 * Read by GroupsActivity.onActivityResult: only a saved result is sent to the server.
	 */
	public static boolean confirmed = false;

	private CheckBox textModerated;
	private CheckBox voiceModerated;
	private CheckBox positionModerated;
	private Spinner mode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		confirmed = false;
		setContentView(R.layout.groups_prefs);
		setTitle(R.string.group_prefs_title);
		final Intent intent = getIntent();

		textModerated = (CheckBox) findViewById(R.id.textmoderated);
		voiceModerated = (CheckBox) findViewById(R.id.voicemoderated);
		positionModerated = (CheckBox) findViewById(R.id.positionmoderated);
		// the layout fills it with mode_array
		mode = (Spinner) findViewById(R.id.spinner);

		textModerated.setChecked(intent.getBooleanExtra(GroupsActivity.INTENT_EXTRA_TEXTMODERATED, false));
		voiceModerated.setChecked(intent.getBooleanExtra(GroupsActivity.INTENT_EXTRA_VOICEMODERATED, false));
		positionModerated.setChecked(intent.getBooleanExtra(GroupsActivity.INTENT_EXTRA_POSITIONMODERATED, false));
		int type = intent.getIntExtra(GroupsActivity.INTENT_EXTRA_MODE, 0);
		if (type >= 0 && type < mode.getCount())
			mode.setSelection(type);

		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra(GroupsActivity.INTENT_EXTRA_GROUPID, intent.getIntExtra(GroupsActivity.INTENT_EXTRA_GROUPID, -1));
				result.putExtra(GroupsActivity.INTENT_EXTRA_TEXTMODERATED, textModerated.isChecked());
				result.putExtra(GroupsActivity.INTENT_EXTRA_VOICEMODERATED, voiceModerated.isChecked());
				result.putExtra(GroupsActivity.INTENT_EXTRA_POSITIONMODERATED, positionModerated.isChecked());
				result.putExtra(GroupsActivity.INTENT_EXTRA_MODE, mode.getSelectedItemPosition());
				confirmed = true;
				setResult(RESULT_OK, result);
				finish();
			}
		});
		findViewById(R.id.btn_abort).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
