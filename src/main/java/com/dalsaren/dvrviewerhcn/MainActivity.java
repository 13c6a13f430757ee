/*
 * Entry screen that collects the DVR address, port, user ID and password and launches the viewer,
 * the start-password login or the settings screen. loadConfig reads the settings file that both
 * onCreate and startRenderer depend on. onCreate checks the stored password flag at byte 0 and
 * opens LoginActivity at once if it is set. Each Live or Play press rereads the file, so settings
 * saved after this screen opened still reach RendererActivity.
 */
package com.dalsaren.dvrviewerhcn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.io.FileInputStream;

public class MainActivity extends Activity {
	EditText editIPAddr;
	EditText editPort;
	EditText editID;
	EditText editUsrPasswd;

	/**
	 * myConfig.cfg as ConfigActivity.saveConfig writes it, or null without the file.
	 */
	byte[] loadConfig()
	{
		try
		{
			// Callers read fixed offsets from this buffer: the password length at 1, the password
			// from 2, and the display flags at 201..205.
			byte[] buffer = new byte[256];
			FileInputStream fis = openFileInput("myConfig.cfg");
			// A single read call; any bytes it does not fill keep the zero that new byte[] starts
			// with.
			fis.read(buffer);
			fis.close();
			return buffer;
		}
		catch (Exception e)
		{
			// A missing file or any other failure returns null, and both callers fall back:
			// startRenderer uses "20100" and onCreate skips the login.
			return null;
		}
	}

	/**
	 * strType is "1" from Live and "2" from Play. The five flag characters become one-character
	 * extras, so "20100" gives SPLIT "2", MOTION "0", OSD "1", ALARMOUT "0" and HDSHOW "0".
	 */
	void startRenderer(String strType)
	{
		// split, motion, OSD, alarm out and HD: bytes 201..205, or ConfigActivity's defaults
		String strConfig = "20100";
		byte[] buffer = loadConfig();
		if (buffer != null)
			strConfig = new String(buffer, 201, 5);

		Intent intent = new Intent(this, RendererActivity.class);
		intent.putExtra("TYPE", strType);
		intent.putExtra("IPAddress", editIPAddr.getText().toString());
		intent.putExtra("Port", editPort.getText().toString());
		intent.putExtra("UserID", editID.getText().toString());
		intent.putExtra("Password", editUsrPasswd.getText().toString());
		intent.putExtra("SPLIT", strConfig.substring(0, 1));
		intent.putExtra("MOTION", strConfig.substring(1, 2));
		intent.putExtra("OSD", strConfig.substring(2, 3));
		intent.putExtra("ALARMOUT", strConfig.substring(3, 4));
		intent.putExtra("HDSHOW", strConfig.substring(4, 5));
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		editIPAddr = (EditText) findViewById(R.id.editIPAddr);
		editPort = (EditText) findViewById(R.id.editPort);
		editID = (EditText) findViewById(R.id.editID);
		editUsrPasswd = (EditText) findViewById(R.id.editUsrPasswd);

		// byte 0: password flag, byte 1: password length, bytes 2..: password
		byte[] buffer = loadConfig();
		// The flag is compared with the character '1', so it is stored as an ASCII digit and not
		// as the number 1.
		if (buffer != null && buffer[0] == '1')
		{
			Intent intent = new Intent(this, LoginActivity.class);
			// The & 0xff mask reads the length byte as 0..255, so a 150-character password stored
			// as byte -106 still gives a length of 150.
			intent.putExtra("STARTPASS", new String(buffer, 2, buffer[1] & 0xff));
			startActivityForResult(intent, 0);
		}

		findViewById(R.id.LiveBtn).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startRenderer("1");
			}
		});

		findViewById(R.id.PlayBtn).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startRenderer("2");
			}
		});

		findViewById(R.id.BtnSetup).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivityForResult(new Intent(MainActivity.this, ConfigActivity.class), 0);
			}
		});
	}
}
