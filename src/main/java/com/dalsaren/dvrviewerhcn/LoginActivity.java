/*
 * Shows a full-screen password prompt and checks the typed text against a password handed over in
 * the launching intent. On a match it returns result code 9 and closes; on a mismatch it shows a
 * warning dialog and stays open. The back key returns code 10 and ends the process. The stored
 * password may be longer than the input only by one or two trailing zero bytes.
 */
package com.dalsaren.dvrviewerhcn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class LoginActivity extends Activity {
	/**
	 * Filled from the intent in onCreate; the click handler calls getBytes on it, so it must be
	 * non-null by then.
	 */
	String	strPass = null;
	EditText editLoginPass;

	void onCreateAlertDialog(String strMsg)
	{  
		AlertDialog.Builder	builder = new AlertDialog.Builder(this);
		builder.setTitle("warning");
		builder.setMessage(strMsg);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{  
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Only sets the result; the activity stays open, and a later success or back press
				// replaces this result.
				setResult(RESULT_OK);
			}  
		});

		AlertDialog alert = builder.create();
		alert.show();
	}  


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_login);

		final Button buttonStart = (Button) findViewById(R.id.buttonStart);
		Intent intent = getIntent();

		strPass = intent.getStringExtra("STARTPASS");	//로그인 비밀번호 가져오기.

		editLoginPass = (EditText) findViewById(R.id.editLoginPass);

		buttonStart.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				boolean	isErr = true;
				String	strPass1 = null;

				strPass1 = editLoginPass.getText().toString();

				// Both strings are encoded with the same default charset, so equal text gives
				// equal byte arrays.
				byte[]	strU8Pass1 = strPass1.getBytes();
				int	len1 = strU8Pass1.length;

				byte[]	strU8Pass2 = strPass.getBytes();
				int	len2 = strU8Pass2.length;


				Log.e("tag", "ok pass1 length="+len1+" pass2 length="+len2);
				Log.e("tag", "ok pass1 length="+len1+" pass2 length="+len2);

				// The loop has no break, so one mismatched byte keeps isErr true to the end.
				if((len1>0)&&(len1==len2))
				{
					isErr = false;

					for(int i=0; i<len1; i++)
					{
						if(strU8Pass1[i] != strU8Pass2[i])
						{
							isErr = true;
						}
					}

					Log.e("tag", "len1>0 && len1==len2");
				}
				else
				if((len1>0)&&(len1<len2))
				{
					// Input may be shorter than the stored password only by at most two trailing zero bytes
					int	len3 = len2-len1;
					Log.e("tag", "len1>0 && len1<len2");

					// Example: stored "abc" plus two zero bytes (5 bytes) against typed "abc" (3
					// bytes) gives len3 = 2; the prefix matches and the tail is zero, so it is
					// accepted. Three trailing zeros give len3 = 3 and are rejected.
					if(len3<3)
					{
						isErr = false;
						for(int i=0; i<len1; i++)
						{
							if(strU8Pass1[i] != strU8Pass2[i])
							{
								isErr = true;
							}
						}
						for(int i=len1; i<len2; i++)
						{
							if(strU8Pass2[i] != 0)
							{
								isErr = true;
							}
						}

						Log.e("tag", "len1>0 && len1<len2");
					}
				}

				// Empty input, or input longer than the stored password, never clears isErr and
				// ends here as an error.
				if(isErr == false)
				{
					Intent intent = new Intent();
					setResult(9, intent);
					finish();
				}
				else
				{
					String	strMsg = getResources().getString(R.string.msg_011);
					onCreateAlertDialog(strMsg);
				}
			}
		});
	}	

	public boolean xxonKeyDown(int keyCode, KeyEvent event) 
	{
		boolean	rtn = false;

		switch (keyCode) 
		{
		case KeyEvent.KEYCODE_BACK:
			rtn = true;
			Intent intent = new Intent();
			setResult(10, intent);
			finish();
			System.exit(0);
			break;
		}

		return rtn;
	}

	@Override
	public void onBackPressed() 
	{
		Intent intent = new Intent();
		setResult(10, intent);
		finish();
		// After finish, exiting with 0 ends the whole process, not just this screen.
		System.exit(0);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings)
		{
			// Returning true consumes the settings item, which has no action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
