/*
 * Lets the user edit viewer settings (an app password, one of four split modes and four on/off
 * options) and keeps them in the private file myConfig.cfg as a fixed 256-byte record. onCreate
 * picks a layout by Android version, binds its widgets, calls loadConfig to fill the int fields
 * and widgets from the file, then attaches listeners that copy each widget change into the
 * matching int field. The Save button writes those fields back with saveConfig before finishing,
 * while Exit finishes without writing. savestartpoint separately writes a one-flag file,
 * startConfig.cfg, from the alert dialog.
 */
package com.dalsaren.dvrviewerhcn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class ConfigActivity extends Activity {
	/**
	 * 1 when the password switch is on, else 0; saveConfig stores a password only when this is 1
	 * and the text is not empty.
	 */
	int nUseAppsPass = 0;
	EditText editPassword;

	/**
	 * Split-mode choices 1 to 4; their listeners set nSplitMode.
	 */
	RadioButton radioButton1;
	RadioButton radioButton2;
	RadioButton radioButton3;
	RadioButton radioButton4;

	ScrollView scrollview;
	/**
	 * Each setting has a Switch for newer systems and a CheckBox for Android 2.x/3.x; onCreate
	 * binds only one of each pair, so the other stays null and any code touching them must branch
	 * on the same version test.
	 */
	Switch switchPasswd;
	CheckBox switchPasswdOld;
	/**
	 * Holds 1 to 4, chosen by radioButton1..4; any other value leaves byte 201 of the file zero,
	 * which loadConfig reads back as mode 2.
	 */
	int nSplitMode = 0;
	Switch switchMD;
	CheckBox switchMDOld;
	int nUseMD = 0;
	Switch switchOSD;
	CheckBox switchOSDOld;
	int nUseOSD = 0;
	Switch switchAlarmOut;
	CheckBox switchAlarmOutOld;
	int nUseAlramOut = 0;
	Switch switchUseHD;
	CheckBox switchUseHDOld;
	int nUseHDShow = 0;

	private InputMethodManager imm;

	/**
	 * Shows a one-button warning; pressing OK sets RESULT_OK and records the normal start flag '0'
	 * through savestartpoint.
	 */
	void onCreateAlertDialog(String strError) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("warning");
		builder.setMessage(strError);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				setResult(RESULT_OK);
				Log.e("tag", "savestartpoint#5   0");
				savestartpoint(0); // ok start for normal
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Overwrites startConfig.cfg with two bytes: '1' when need is 1 and '0' for any other value,
	 * followed by a zero byte. Errors are only printed.
	 */
	public void savestartpoint(int need) {
		try {
			byte buffer[] = new byte[2];
			FileOutputStream fos = openFileOutput("startConfig.cfg",
					Activity.MODE_PRIVATE);

			if (need == 1)
				buffer[0] = '1';
			else
				buffer[0] = '0';
			fos.write(buffer);

			// close the file
			fos.close();
		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Serialises the current fields into a record that is always 256 bytes, even when most are
	 * zero, so loadConfig can read every setting at a fixed offset.
	 */
	public void saveConfig() {
		try {
			byte buffer[] = new byte[256];
			FileOutputStream fos = openFileOutput("myConfig.cfg",
					Activity.MODE_PRIVATE);
			for (int j = 0; j < 256; j++) {
				buffer[j] = 0;
			}
			String strPass = editPassword.getText().toString();
			// The length is counted in bytes of the platform default encoding, so a character that
			// encodes to several bytes counts more than once.
			byte[] bytePass = strPass.getBytes();
			// Lengths 1 to 198 fit in bytes 2..199 without reaching the settings at 201; an empty
			// or longer password, or the switch off, stores flag '0' and no password. Example:
			// "abcd" gives '1', 4, then its bytes at 2 to 5.
			int lenPass = bytePass.length;

			// byte 0: password flag, byte 1: password length, bytes 2..: password
			if (nUseAppsPass == 1 && lenPass < 199 && lenPass > 0) {
				buffer[0] = '1';
				buffer[1] = (byte) lenPass;
				for (int i = 0; i < lenPass; i++) {
					buffer[2 + i] = bytePass[i];
				}
			} else {
				buffer[0] = '0';
			}

			// Settings start at byte 201, past the password area; each on/off flag is the ASCII
			// digit '0' or '1'.
			if (nSplitMode == 1) {
				buffer[201] = '1';
			}
			if (nSplitMode == 2) {
				buffer[201] = '2';
			}
			if (nSplitMode == 3) {
				buffer[201] = '3';
			}
			if (nSplitMode == 4) {
				buffer[201] = '4';
			}

			if (nUseMD == 1) {
				buffer[202] = '1';
			} else {
				buffer[202] = '0';
			}

			if (nUseOSD == 1) {
				buffer[203] = '1';
			} else {
				buffer[203] = '0';
			}

			if (nUseAlramOut == 1) {
				buffer[204] = '1';
			} else {
				buffer[204] = '0';
			}

			if (nUseHDShow == 1) {
				buffer[205] = '1';
			} else {
				buffer[205] = '0';
			}

			fos.write(buffer);

			// close the file
			fos.close();
		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads myConfig.cfg into the int fields, then pushes them onto whichever widget set onCreate
	 * bound, so it must run only after onCreate has found the widgets.
	 */
	public void loadConfig() {

		int old_os = 0;

		// Only the first character of the release string is checked, and this test must give the
		// same answer as the one in onCreate, or the null member of a widget pair would be used.
		String strVer = Build.VERSION.RELEASE;
		byte[] byteVer = strVer.getBytes();

		// Android 2.x and 3.x use the layout with check boxes
		if (byteVer[0] == '2' || byteVer[0] == '3') {
			old_os = 1;
		}

		String pass = null;
		try {

			Log.e("tag", "loadConfig 2");
			FileInputStream fis = openFileInput("myConfig.cfg");

			Log.e("tag", "loadConfig 3");
			// For a 256-byte file written by saveConfig, available() gives 256 and the buffer
			// holds 356 bytes, so every offset read below is in range.
			byte[] buffer = new byte[fis.available() + 100];
			for (int k = 0; k < 256; k++) {
				buffer[k] = 0;
			}
			fis.read(buffer);

			if (buffer[0] == '1') {
				nUseAppsPass = 1;
				// Masking turns the signed byte into 0..255, so a stored length of 198, which
				// reads as -58, gives 198.
				int len = buffer[1] & 0xff;
				byte[] bufPass2 = new byte[len];
				for (int i = 0; i < len; i++) {
					bufPass2[i] = buffer[2 + i];
				}
				pass = new String(bufPass2);
			} else {
				nUseAppsPass = 0;
			}

			// Any byte other than '1'..'4', including the zero left when nSplitMode was unset,
			// selects mode 2.
			if (buffer[201] == '1') {
				nSplitMode = 1;
			} else if (buffer[201] == '2') {
				nSplitMode = 2;
			} else if (buffer[201] == '3') {
				nSplitMode = 3;
			} else if (buffer[201] == '4') {
				nSplitMode = 4;
			}

			else {
				nSplitMode = 2;
			}

			if (buffer[202] == '1') {
				nUseMD = 1;
			} else {
				nUseMD = 0;
			}

			if (buffer[203] == '1') {
				nUseOSD = 1;
			} else {
				nUseOSD = 0;
			}

			if (buffer[204] == '1') {
				nUseAlramOut = 1;
			} else {
				nUseAlramOut = 0;
			}

			if (buffer[205] == '1') {
				nUseHDShow = 1;
			} else {
				nUseHDShow = 0;
			}

			fis.close();

		} catch (FileNotFoundException e) {
			// A missing file, for example after deleteConfig, falls back to split mode 2 with OSD
			// on and alarm output and HD off; nUseMD and nUseAppsPass keep their current values.
			Log.e("tag", "loadConfig error 1111!!!!");
			nSplitMode = 2;
			nUseOSD = 1;
			nUseAlramOut = 0;
			nUseHDShow = 0;
			e.printStackTrace();
		} catch (Exception e) {
			// Any other read error applies the same defaults, but fields parsed before the failure
			// keep the values they were given.
			Log.e("tag", "loadConfig 7");
			nSplitMode = 2;
			nUseOSD = 1;
			nUseAlramOut = 0;
			nUseHDShow = 0;
			e.printStackTrace();
		}
		if (old_os == 0) {
			// The entry is disabled only in the off case; the checked case leaves it in the state
			// the layout gives it.
			if (nUseAppsPass == 1) {
				switchPasswd.setChecked(true);
			} else {
				switchPasswd.setChecked(false);
				editPassword.setEnabled(false);
				editPassword.setBackgroundColor(Color.BLACK);
			}
		} else {
			if (nUseAppsPass == 1) {
				switchPasswdOld.setChecked(true);
			} else {
				switchPasswdOld.setChecked(false);
				editPassword.setEnabled(false);
				editPassword.setBackgroundColor(Color.BLACK);
			}
		}
		Log.e("tag", "loadConfig 44111212");
		// pass is non-null only when the stored flag was '1'.
		if (pass != null) {
			editPassword.setText(pass);
		}

		Log.e("tag", "loadConfig ddfdfdf");

		// With no value from 1 to 4, no radio button is checked here.
		if (nSplitMode == 1)
			radioButton1.setChecked(true);
		if (nSplitMode == 2)
			radioButton2.setChecked(true);
		if (nSplitMode == 3)
			radioButton3.setChecked(true);
		if (nSplitMode == 4)
			radioButton4.setChecked(true);

		if (old_os == 0) {
			if (nUseMD == 1)
				switchMD.setChecked(true);
			else
				switchMD.setChecked(false);

			if (nUseOSD == 1)
				switchOSD.setChecked(true);
			else
				switchOSD.setChecked(false);

			if (nUseAlramOut == 1)
				switchAlarmOut.setChecked(true);
			else
				switchAlarmOut.setChecked(false);

			if (nUseHDShow == 1)
				switchUseHD.setChecked(true);
			else
				switchUseHD.setChecked(false);
		} else {
			if (nUseMD == 1)
				switchMDOld.setChecked(true);
			else
				switchMDOld.setChecked(false);

			if (nUseOSD == 1)
				switchOSDOld.setChecked(true);
			else
				switchOSDOld.setChecked(false);

			if (nUseAlramOut == 1)
				switchAlarmOutOld.setChecked(true);
			else
				switchAlarmOutOld.setChecked(false);

			if (nUseHDShow == 1)
				switchUseHDOld.setChecked(true);
			else
				switchUseHDOld.setChecked(false);
		}
	}

	/**
	 * Removes the stored record; the next loadConfig then takes the file-not-found defaults.
	 */
	public void deleteConfig() {
		deleteFile("myConfig.cfg");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int old_os = 0;

		String strVer = Build.VERSION.RELEASE;
		byte[] byteVer = strVer.getBytes();

		// Android 2.x and 3.x get the check-box layout; this must match the test in loadConfig.
		if (byteVer[0] == '2' || byteVer[0] == '3') {
			old_os = 1;
		}

		if (old_os == 0)
			setContentView(R.layout.activity_config);
		else
			setContentView(R.layout.activity_config_old);

		editPassword = (EditText) findViewById(R.id.editPassword);

		if (old_os == 0)
			switchPasswd = (Switch) findViewById(R.id.switchPasswd);
		else
			switchPasswdOld = (CheckBox) findViewById(R.id.switchPasswdOld);
		RadioGroup group = (RadioGroup) findViewById(R.id.RadioConfiggroup);
		radioButton1 = (RadioButton) findViewById(R.id.radioButton1);
		radioButton2 = (RadioButton) findViewById(R.id.radioButton2);
		radioButton3 = (RadioButton) findViewById(R.id.radioButton3);
		radioButton4 = (RadioButton) findViewById(R.id.radioButton4);

		Log.e("tag", "onCreate 4");

		if (old_os == 0) {
			switchMD = (Switch) findViewById(R.id.switchMD);
			switchOSD = (Switch) findViewById(R.id.switchOSD);
			switchAlarmOut = (Switch) findViewById(R.id.switchAlarmOut);
			// These two start checked, but loadConfig below overwrites every widget state from the
			// file or the defaults.
			switchAlarmOut.setChecked(true);
			switchUseHD = (Switch) findViewById(R.id.switchUseHD);
			switchUseHD.setChecked(true);
		} else {
			switchMDOld = (CheckBox) findViewById(R.id.switchMDOld);
			switchOSDOld = (CheckBox) findViewById(R.id.switchOSDOld);
			switchAlarmOutOld = (CheckBox) findViewById(R.id.switchAlarmOutOld);
			switchAlarmOutOld.setChecked(true);
			switchUseHDOld = (CheckBox) findViewById(R.id.switchUseHDOld);
			switchUseHDOld.setChecked(true);
		}

		Button buttonExit = (Button) findViewById(R.id.buttonExit);
		Button buttonSave = (Button) findViewById(R.id.buttonSave);

		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Runs before any listener is attached, so the setChecked calls inside it only move the
		// widgets and do not rewrite the fields or clear the password text.
		loadConfig();

		if (old_os == 0) {
			switchPasswd
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Every toggle clears the password, so switching off and on again
							// needs the password typed again before saving.
							editPassword.setText("");

							if (isChecked) {
								nUseAppsPass = 1;
								editPassword.setEnabled(true);
								editPassword.setFocusable(true);
								editPassword.setFocusableInTouchMode(true);

								// A white background marks the entry as usable and black as
								// disabled, matching what loadConfig sets for the off state.
								editPassword.setBackgroundColor(Color.WHITE);
							} else {
								nUseAppsPass = 0;
								editPassword.setEnabled(false);
								editPassword.setBackgroundColor(Color.BLACK);
							}
						}
					});

			// Each on/off listener keeps its int field at 1 or 0 so that saveConfig sees the
			// widget's current state.
			switchMD.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						nUseMD = 1;
					} else {
						nUseMD = 0;
					}
				}
			});

			switchOSD
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								nUseOSD = 1;
							} else {
								nUseOSD = 0;
							}
						}
					});

			switchAlarmOut
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								nUseAlramOut = 1;
							} else {
								nUseAlramOut = 0;
							}
						}
					});

			switchUseHD
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								nUseHDShow = 1;
							} else {
								nUseHDShow = 0;
							}

						}
					});
		} else {
			// Same behaviour as the Switch listeners above, bound to the check boxes of the older
			// layout.
			switchPasswdOld
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							editPassword.setText("");

							if (isChecked) {
								nUseAppsPass = 1;
								editPassword.setEnabled(true);
								editPassword.setFocusable(true);
								editPassword.setFocusableInTouchMode(true);

								editPassword.setBackgroundColor(Color.WHITE);
							} else {
								nUseAppsPass = 0;
								editPassword.setEnabled(false);
								editPassword.setBackgroundColor(Color.BLACK);
							}
						}
					});

			switchMDOld
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								nUseMD = 1;
							} else {
								nUseMD = 0;
							}
						}
					});

			switchOSDOld
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								nUseOSD = 1;
							} else {
								nUseOSD = 0;
							}
						}
					});

			switchAlarmOutOld
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								nUseAlramOut = 1;
							} else {
								nUseAlramOut = 0;
							}
						}
					});

			switchUseHDOld
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								nUseHDShow = 1;
							} else {
								nUseHDShow = 0;
							}

						}
					});
		}

		// Only the checked event is acted on; the unchecked event from the previously selected
		// button is ignored, so nSplitMode follows the newly selected one.
		radioButton1
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							nSplitMode = 1;
						}
					}
				});

		radioButton2
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							nSplitMode = 2;
						}
					}
				});

		radioButton3
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							nSplitMode = 3;
						}
					}
				});

		radioButton4
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							nSplitMode = 4;
						}
					}
				});

		buttonSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Writes the fields to the file before finishing; result code 1 is returned to the
				// caller by both Save and Exit.
				saveConfig();

				Intent intent = new Intent();

				setResult(1, intent);

				finish();

			}
		});

		buttonExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Exit returns the same result code 1 but does not call saveConfig, so changes
				// made on this screen are not stored.
				Intent mIntent = new Intent();
				setResult(1, mIntent);

				finish();

			}

		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.config, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
