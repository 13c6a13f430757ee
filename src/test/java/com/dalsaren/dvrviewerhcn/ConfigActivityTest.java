/*
 * Robolectric tests for the settings screen. They check the defaults on a fresh screen and check
 * that Save finishes with result 1 and writes settings that a second opening shows again. They
 * also check that Exit finishes the same way but writes no file, how the password switch gates its
 * field, the checkbox layout under Android 2.3.3, deleteConfig, and a 150-character password that
 * is saved twice. change and assertChanged work as a pair through switches, which gives the same
 * five controls for either layout. MainActivityTest reuses change to produce a saved file.
 */
package com.dalsaren.dvrviewerhcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

	/**
	 * setup takes the activity through create, start and resume, so each call is a fresh instance
	 * that reads whatever file the previous one left.
	 */
	private static ConfigActivity open() {
		return Robolectric.buildActivity(ConfigActivity.class).setup().get();
	}

	/**
	 * CompoundButton covers the switches, the checkboxes of the old layout and the radio buttons,
	 * so one cast serves every toggle.
	 */
	private static CompoundButton button(Activity activity, int id) {
		return (CompoundButton) activity.findViewById(id);
	}

	private static EditText password(Activity activity) {
		return (EditText) activity.findViewById(R.id.editPassword);
	}

	/** Split mode 2 (4 views) and OSD on, the rest off, the password field disabled. */
	private static void assertDefaults(Activity activity) {
		assertTrue(button(activity, R.id.radioButton2).isChecked());
		assertFalse(button(activity, R.id.switchPasswd).isChecked());
		assertFalse(password(activity).isEnabled());
		assertFalse(button(activity, R.id.switchMD).isChecked());
		assertTrue(button(activity, R.id.switchOSD).isChecked());
		assertFalse(button(activity, R.id.switchAlarmOut).isChecked());
		assertFalse(button(activity, R.id.switchUseHD).isChecked());
	}

	/** Password, motion, OSD, alarm out and HD, of the new layout or of the old one. */
	private static int[] switches(int old) {
		// old 0 selects the new layout's ids, and any other value selects the Old ids used under
		// Android 2.3.3.
		return old == 0
				? new int[] { R.id.switchPasswd, R.id.switchMD, R.id.switchOSD, R.id.switchAlarmOut, R.id.switchUseHD }
				: new int[] { R.id.switchPasswdOld, R.id.switchMDOld, R.id.switchOSDOld, R.id.switchAlarmOutOld, R.id.switchUseHDOld };
	}

	/** Turns the password on with strPass, split 9, motion and HD on, OSD off, alarm out on. */
	static void change(Activity activity, int old, String strPass) {
		int[] ids = switches(old);
		// The switch goes on before setText because the password field is disabled while the
		// switch is off.
		button(activity, ids[0]).setChecked(true);
		password(activity).setText(strPass);
		((RadioButton) activity.findViewById(R.id.radioButton3)).setChecked(true);
		button(activity, ids[1]).setChecked(true);
		button(activity, ids[2]).setChecked(false);
		button(activity, ids[3]).setChecked(true);
		button(activity, ids[4]).setChecked(true);
	}

	private static void assertChanged(Activity activity, int old, String strPass) {
		int[] ids = switches(old);
		assertTrue(button(activity, ids[0]).isChecked());
		assertEquals(strPass, password(activity).getText().toString());
		assertTrue(button(activity, R.id.radioButton3).isChecked());
		assertTrue(button(activity, ids[1]).isChecked());
		assertFalse(button(activity, ids[2]).isChecked());
		assertTrue(button(activity, ids[3]).isChecked());
		assertTrue(button(activity, ids[4]).isChecked());
	}

	@Test
	public void savedSettingsShowOnNextOpening() {
		ConfigActivity activity = open();
		assertDefaults(activity);
		change(activity, 0, "abcd");
		activity.findViewById(R.id.buttonSave).performClick();
		assertEquals(1, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());

		// A new instance shows "abcd" as well as the flags, so the password itself is read back
		// from the file.
		assertChanged(open(), 0, "abcd");
	}

	@Test
	public void passwordSwitchClearsAndDisablesTheField() {
		ConfigActivity activity = open();
		button(activity, R.id.switchPasswd).setChecked(true);
		assertTrue(password(activity).isEnabled());
		password(activity).setText("abcd");
		button(activity, R.id.switchPasswd).setChecked(false);
		assertEquals("", password(activity).getText().toString());
		assertFalse(password(activity).isEnabled());
	}

	@Test
	public void exitWritesNothing() {
		ConfigActivity activity = open();
		change(activity, 0, "abcd");
		activity.findViewById(R.id.buttonExit).performClick();
		// Exit also gives result 1 and finishes, so only the missing file tells it apart from
		// Save.
		assertEquals(1, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		assertFalse(activity.getFileStreamPath("myConfig.cfg").exists());
		assertDefaults(open());
	}

	@Test
	public void androidTwoUsesTheCheckBoxLayout() {
		// With the release set to 2.3.3 the screen inflates the checkbox layout, and that is why
		// switchMD is not found.
		ShadowBuild.setVersionRelease("2.3.3");
		ConfigActivity activity = open();
		assertEquals(null, activity.findViewById(R.id.switchMD));
		change(activity, 1, "abcd");
		activity.findViewById(R.id.buttonSave).performClick();
		assertChanged(open(), 1, "abcd");
	}

	@Test
	public void deleteConfigGivesTheDefaults() {
		ConfigActivity activity = open();
		change(activity, 0, "abcd");
		// saveConfig and deleteConfig are called directly instead of through buttons.
		activity.saveConfig();
		activity.deleteConfig();
		assertDefaults(open());
	}

	@Test
	public void longPasswordSurvivesSavingAgainWithoutRetyping() {
		// new char[150] is all '\0' and replace turns each one into 'p'. The length of 150 is
		// above 127, so its stored length byte is negative unless it is masked.
		String strPass = new String(new char[150]).replace('\0', 'p');
		ConfigActivity activity = open();
		change(activity, 0, strPass);
		activity.findViewById(R.id.buttonSave).performClick();
		// The second instance saves without the password being typed again, so it has to write
		// back the password it loaded. assertChanged then proves the password was neither cut
		// short nor lost.
		open().findViewById(R.id.buttonSave).performClick();
		assertChanged(open(), 0, strPass);
	}
}
