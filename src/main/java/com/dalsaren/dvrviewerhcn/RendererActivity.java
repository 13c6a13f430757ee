/*
 * Runs a full-screen DVR viewing session whose video and status come from a native library reached
 * through JNI, with a SurfaceView as the drawing target. onCreate reads connection and display
 * options from the launching Intent. The lifecycle callbacks start, resume and tear down the
 * native side. A handler ticking every 500 ms makes one connect attempt once both the renderer and
 * the surface are ready, then polls nativeOnCheck for status codes to act on. Touches are
 * forwarded as up to two pointers. The static mNot flag, set when a web page is opened, makes
 * onStart, onResume and surfaceChanged skip their native calls.
 */
package com.dalsaren.dvrviewerhcn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.FileOutputStream;

public class RendererActivity extends Activity implements Drawable.Callback, SurfaceHolder.Callback
{
	/**
	 * Loads the native library when the class initialises, before any native method below can be
	 * called; without it those calls throw UnsatisfiedLinkError.
	 */
	static 
	{
		System.loadLibrary("DVRViewer");
	}

	/**
	 * Set in onCreate; the static CreateWebView starts the browser through this instance.
	 */
	static Activity pThis;
	/**
	 * Set to 1 by CreateWebView and back to 0 in surfaceDestroyed.
	 */
	static int  mNot = 0;	
	WebView mWebView;

	public static native void nativeOnStart(int screenX, int screenY, int motion, int osd, int alarm, int split, int nHDUse, int nMode );
	public static native void nativeOnResume();
	public static native void nativeOnPause();
	public static native void nativeOnStop();
	/**
	 * Called from onPause, onStop and onDestroy; a result of 1 makes each of them write flag 1
	 * through savestartpoint.
	 */
	public static native int nativeOnDestroy();
	public static native void nativeAAsset(AssetManager assetManager);
	public static native void nativeSetSurface(Surface newSurface);
	/**
	 * Polled on every handler tick; its result selects finishing, opening the setup page, or one
	 * of the alert messages.
	 */
	public static native int nativeOnCheck();
	/**
	 * The handler passes 2 to get a port for the setup page; a result not above 1 shows an error
	 * dialog instead.
	 */
	public static native int nativeGetValue(int port);
	public static native void nativeActionDown(int nid, int x, int y);
	public static native void nativeActionUp(int nid, int x, int y);
	public static native void nativeActionMove(int nid, int x, int y);
	public static native void nativeActionCount(int count);
	public static native void nativeSetModel(String model, String version);

	public native String  stringFromJNI();
	/**
	 * Called once from the handler; a result below 1 counts as a failed connection.
	 */
	public native int connectFromJNI(String ip, String id, String pass, int port);
	

	int mScreenX;
	int mScreenY;
	/**
	 * Mapped from the first character of SPLIT: '1' to '4' give 1, 4, 9 and 16; any other
	 * character leaves 0.
	 */
	int mSplit  = 0;
	int mMotion = 0;
	int mOSD = 1;
	int mAlarm = 0;	
	int mHDUse = 0;	
	/**
	 * 1 or 2 from the first character of TYPE, else 0; chooses result code 3 or 4 when the
	 * activity ends, and 0 sets none.
	 */
	int mRendererMode = 0;
	int mm=0;
	int nFinishck = 0;

	String mStrType = null;
	String mStrIPAddr = null;
	int    mPort = 0;
	String mStrID = null;
	String mStrPass = null;
	String mStrModel = null;
	/**
	 * 0 before onStart, 1 once the native renderer is started, 2 after the connect attempt or
	 * during teardown; the handler connects only while it is 1.
	 */
	int	   mInitRenderer = 0;
	/**
	 * Set to 1 by surfaceChanged; together with mInitRenderer == 1 it triggers the single connect
	 * attempt.
	 */
	int	   mInitSurface = 0;
	/**
	 * Counts back presses; the fourth press tears down through onPause. The handler resets it
	 * after connecting.
	 */
	int	   mBackPressed = 0;

	/**
	 * One-button warning; pressing OK sets RESULT_OK and writes flag 0 through savestartpoint.
	 */
	void onCreateAlertDialog(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("warning");
		builder.setMessage(message);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					setResult(RESULT_OK);		//확인 버튼 클릭시 설정 
					Log.e("tag", "savestartpoint#5   0");
					savestartpoint(0);
				}
			});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public RendererActivity() 
	{
	}

	/**
	 * Watchdog counter: 0 disables it. Once set to 1, each tick adds one, and past 6 (six ticks,
	 * about three seconds) the handler forces the teardown calls itself.
	 */
	int mDestoryStart = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		//WakeLock
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
				 WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
				 WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
				 WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
				 WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
				 WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		//wifi
		WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		// Reference-counted Wi-Fi lock acquired so the radio stays on while the viewer runs.
		WifiManager.WifiLock wifiLock = wm.createWifiLock("wifilock");
            wifiLock.setReferenceCounted(true);
            wifiLock.acquire();

          PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
            @SuppressWarnings("deprecation")
          PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "wakelock");
            wakeLock.acquire();

		mDestoryStart = 0;
		mBackPressed = 0;

		// Writes flag 1 to startConfig.cfg at creation; only the dialog OK button writes 0.
		savestartpoint(1);
		Log.e("tag", "savestartpoint#5   0");

        Intent intent = getIntent();
        mStrType   = intent.getStringExtra("TYPE");
        mStrIPAddr = intent.getStringExtra("IPAddress");

        String strPort = intent.getStringExtra("Port");
        mStrID     = intent.getStringExtra("UserID");
        mStrPass   = intent.getStringExtra("Password");
       
        String strSplit = intent.getStringExtra("SPLIT");

        String strMot = intent.getStringExtra("MOTION");
       
        String strOSD = intent.getStringExtra("OSD");

        String strAlarm = intent.getStringExtra("ALARMOUT");

        String strHD = intent.getStringExtra("HDSHOW");
        
 		
        // Each option extra is judged by its first byte only, where 0x31 is the character '1'. A
        // missing extra or an empty string throws here, so the Intent must carry TYPE, SPLIT,
        // MOTION, OSD, ALARMOUT and HDSHOW.
        byte[] byteType = mStrType.getBytes();

	 	if (byteType[0] == 0x31)
			mRendererMode = 1;
	 	if (byteType[0] == 0x32)
			mRendererMode = 2;
	 	
		// Example: SPLIT "3" has first byte 0x33, so mSplit becomes 9.
		byte[] byteSplit = strSplit.getBytes();
		if (byteSplit[0] == 0x31)
		{
			mSplit = 1;
		}
		if (byteSplit[0] == 0x32)
		{
			mSplit = 4;
		}
		if (byteSplit[0] == 0x33)
		{
			mSplit = 9;
		}
		if (byteSplit[0] == 0x34)
		{
			mSplit = 16;
		}

		// MOTION, OSD, ALARMOUT and HDSHOW each become 1 only when their first character is '1',
		// otherwise 0.
		byte[] byteMot = strMot.getBytes();
		if (byteMot[0] == 0x31)
		{
			mMotion = 1;
		}
		else
		{
			mMotion = 0;
		}
		
		byte[] byteOSD = strOSD.getBytes();
		if (byteOSD[0] == 0x31)
		{
			mOSD = 1;
		}
		else
		{
			mOSD = 0;
		}
		
		byte[] byteAlarm = strAlarm.getBytes();
		if (byteAlarm[0] == 0x31)
		{
			mAlarm = 1;
		}
		else
		{
			mAlarm = 0;
		}

		byte[] bytestrHD = strHD.getBytes();
		if (bytestrHD[0] == 0x31)
		{
			mHDUse = 1;
		}
		else
		{
			mHDUse = 0;
		}
		
		
		// Port must be a decimal string; anything else throws NumberFormatException.
		mPort = Integer.valueOf(strPort);
		pThis = this;
		
		// requestWindowFeature must be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			                  WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Pixel size of the default display at creation, passed to nativeOnStart.
		Display display = getWindowManager().getDefaultDisplay();
		mScreenX = display.getWidth();
		mScreenY = display.getHeight();

		setContentView(R.layout.activity_renderer);

		SurfaceView view = (SurfaceView) findViewById(R.id.surfaceview);
		view.getHolder().addCallback(this);		

		// Starts the polling loop; each handleMessage reposts the next tick.
		mHandler1.sendEmptyMessage(0);


  		// Forwards pointer 0 and, when present, pointer 1 to native code as int coordinates,
  		// sending the pointer count first on every event.
  		view.setOnTouchListener(new View.OnTouchListener()
		{
			private static final int NONE = 0;
			private static final int DRAG = 1;
			private static final int ZOOM = 2;
			float mTx1;
			float mTy1;
			float mTx2;
			float mTy2;
			// 1 while a second pointer has been reported down, so its down is sent once and its up
			// is sent at ACTION_UP.
			int old_cnt = 0;
			float oldDist = 1.0f;
			float newDist = 1.0f;
			
			public boolean onTouch(View v, MotionEvent event)
			{
				float tx = event.getX();
				float ty = event.getY();

				int eventCnt = event.getPointerCount();
				nativeActionCount(eventCnt);

				// getAction is compared whole, so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
				// no branch; the second finger is picked up only during ACTION_MOVE.
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{			
					mTx1 = tx;
					mTy1 = ty;
					nativeActionDown(0, (int)tx, (int)ty);
					old_cnt = 0;
				}
				
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					// Uses positions stored by the last move, not the current event.
					if(old_cnt == 1)
					{
						// release the second pointer first, then the first one
						nativeActionUp(1, (int)mTx2, (int)mTy2);
							nativeActionUp(0, (int)mTx1, (int)mTy1);
						Log.e("tag", "ACTION_UP2 " + tx + ","+ty);
					}
					else		
					{
					 	nativeActionUp(0, (int)tx, (int)ty);
						Log.e("tag", "ACTION_UP1 " + mTx1 + ","+mTy1);
					}
					old_cnt = 0;
				}

				if(event.getAction() == MotionEvent.ACTION_MOVE)
				{			
					 mTx1 = tx;
					 mTy1 = ty;
					 nativeActionMove(0, (int)mTx1, (int)mTy1);
					if(eventCnt > 1)
					{
						
                	    // Index 1 is read only when at least two pointers are down.
                	    mTx2 = event.getX(1);
						mTy2 = event.getY(1);

						// a second pointer appeared during the move: report it as pressed once
						if(old_cnt == 0)
						{
							old_cnt = 1;
							nativeActionDown(1, (int)mTx2, (int)mTy2);
						}
						nativeActionMove(1, (int)mTx2, (int)mTy2);
					}
				}

				return true;
			}

	 });
 
	}

	/**
	 * Euclidean distance between the first two pointers; needs two pointers, or getX(1) throws.
	 * Example: (0,0) and (3,4) give 5.
	 */
	private float spacing(MotionEvent event) {
	    float x = event.getX(0) - event.getX(1);
	    float y = event.getY(0) - event.getY(1);
	    return (float)Math.sqrt(x * x + y * y);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Opens the URL in an external viewer through ACTION_VIEW and sets mNot, so native calls are
	 * skipped when this activity comes back.
	 */
	public static void CreateWebView(String url)
	{
		Uri webpage = Uri.parse(url);
		Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
		pThis.startActivity(webIntent);
		mNot = 1;
	}

	/**
	 * Consumes the back key and counts presses like onBackPressed; other keys return false.
	 */
	public boolean xxonKeyDown(int keyCode, KeyEvent event)
	{
		boolean bReturn = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Log.e("tag", "BackButton!!! RendererActivity 1");
			
			mBackPressed++;
			if (mBackPressed > 3)
			{
				Log.e("tag", "BackButton!!! RendererActivity ONDEst");
			
				onPause();
			}
			return true;
		}
		return bReturn;
	}
	
	@Override
	public void onBackPressed() {
		Log.e("tag", "BackButton!!! RendererActivity 2 "  );
		
		mBackPressed++;
		if (mBackPressed > 3)
		{
			Log.e("tag", "BackButton!!! RendererActivity ONDEst");
			onPause();
		}
	}


	
	@Override
	protected void onStart()
	{
		Log.e("tag", "onStart");
		super.onStart();
		nFinishck = 0;
		if (mNot == 0)
		{
			nativeOnStart(mScreenX, mScreenY, mMotion, mOSD, mAlarm, mSplit, mHDUse, mRendererMode);
			nativeAAsset(this.getAssets());
			mInitRenderer = 1;
		}
	}

	@Override
	protected void onResume()
	{
		Log.e("tag", "onResume start");
		super.onResume();
		if (mNot == 0)
			nativeOnResume();
		Log.e("tag", "onResume stop");
	}

	@Override
	protected void onPause()
	{
		Log.e("tag", "onPause start");
		int get = nativeOnDestroy();
		if (get==1)
				savestartpoint(1);

		super.onPause();				
		nativeOnPause();
		Intent returnIntent = new Intent();
			
		if (mRendererMode == 1)
			setResult(3,returnIntent);
		if (mRendererMode == 2)
			setResult(4,returnIntent);
		finish();
		mDestoryStart = 0;
		Log.e("tag", "onPause end");
	}

	@Override
	protected void onStop()
	{
		Log.e("tag", "[!!!!!!]onStop start");
		int get = nativeOnDestroy();
		if (get==1)
		savestartpoint(1);
		
		super.onStop();
		
		
		nativeOnStop();
		mInitRenderer = 2;
		
		Intent returnIntent = new Intent();
		
		if (mRendererMode == 1)
			setResult(3,returnIntent);
		if (mRendererMode == 2)
			setResult(4,returnIntent);
		
		finish();
		mDestoryStart = 0;
		Log.e("tag", "[!!!!!!]onStop end");
	}

	@Override
	protected void onDestroy()
	{
		Log.e("tag", "[!!!!!!]onDestroy start");
		super.onDestroy();
		
		int get = nativeOnDestroy();
		if (get==1)
			savestartpoint(1);
	
		mInitRenderer = 2;
		
		Intent returnIntent = new Intent();
		if (mRendererMode == 1)
			setResult(3,returnIntent);
		if (mRendererMode == 2)
			setResult(4,returnIntent);		
		
		finish();
		mDestoryStart = 0;
		Log.e("tag", "[!!!!!!]onDestroy end");

		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Created on the UI thread, so ticks run there; the next tick is posted first, so an early
	 * return never stops the loop.
	 */
	Handler mHandler1 = new Handler()	
	{
		public void handleMessage(Message msg)
		{			
			mHandler1.sendEmptyMessageDelayed(0, 500);
			// force teardown if the activity has not been destroyed in time
			if (mDestoryStart > 0)
			{
				mDestoryStart++;
				if (mDestoryStart > 6)
				{
					Log.e("tag", "NOT DESTRORY ERRRRR!");
					mDestoryStart = 0;
					
					 // Forced sequence ends in onDestroy, which kills the process.
					 onPause();
					 onStop();
					 nativeOnStop();
	
					 moveTaskToBack(true);
					
					 onDestroy();
				}
				
			}
			
			// Setting mInitRenderer to 2 before connecting keeps later ticks from connecting
			// again.
			if (mInitRenderer == 1 && mInitSurface == 1)
			{
				   Log.i("PhoneState", "BOARD = "  + Build.BOARD);
				   Log.i("PhoneState", "BRAND = "  + Build.BRAND);
				   Log.i("PhoneState", "DEVICE = " + Build.DEVICE);
				   Log.i("PhoneState", "DISPLAY = " + Build.DISPLAY);
				   Log.i("PhoneState", "FINGERPRINT = " + Build.FINGERPRINT);
				   Log.i("PhoneState", "HOST = " + Build.HOST);
				   Log.i("PhoneState", "ID = " + Build.ID);
				   Log.i("PhoneState", "MANUFACTURER = " + Build.MANUFACTURER);
				   Log.i("PhoneState", "MODEL = " + Build.MODEL);				   
				   Log.i("PhoneState", "PRODUCT = " + Build.PRODUCT);
				   Log.i("PhoneState", "TAGS = " + Build.TAGS);				 				   
				   Log.i("PhoneState", "TYPE = " + Build.TYPE);
				   Log.i("PhoneState", "USER = " + Build.USER);
				   Log.i("PhoneState", "VERSION.RELEASE = " + Build.VERSION.RELEASE);
			
				nFinishck = 0;
				mInitRenderer = 2;
				mBackPressed = 0;
				mDestoryStart = 0;
				
				int nReturn = connectFromJNI(mStrIPAddr, mStrID, mStrPass, mPort);

				// On failure the dialog is shown and this tick's status poll is skipped; the loop
				// goes on because the next tick is already posted.
				if(nReturn < 1)
				{				
					onCreateAlertDialog("Network is not valid! \nconfirm wifi or Network setting(DVR IP or Port)");
					return;
				}
				else
				{
					// Sends the device model and OS release to native code only after a successful
					// connect.
					nativeSetModel(Build.MODEL, Build.VERSION.RELEASE);
				}
					
			}
			int ck;

			// Handled codes: 1 finishes, 2 opens the setup page, 10, 1001 to 1007 and 2007 show
			// messages; other values do nothing.
			ck = nativeOnCheck();

			if( ck == 1)
			{
			
				Log.e("tag", "nativeOnCheck Finish ck!!!!");
				nFinishck=1;

				mInitRenderer = 2;
				Log.e("tag", "nativeOnCheck Finish start!!!");

				finish();
				
				Log.e("tag", "nativeOnCheck Finish end!!");
	
				
				// Arms the watchdog so teardown is forced if destruction has not happened within
				// about three seconds.
				mDestoryStart = 1;
			}

			if( ck == 2)
			{
				// Built as scheme, DVR IP, colon, the native port, the CGI path, then ID and
				// password joined by '&'.
				String url="http://";				
				int nport = nativeGetValue(2);
				if (nport > 1)
				{
					url += mStrIPAddr;
					url += ":";
					url += nport;
					url += "/cgi-bin/cgi_setup.cgi?";
					url += mStrID;
					url += "&";
					url += mStrPass;
					Log.e("tag", "CreateWebView =" + nport);
					CreateWebView(url);
				}
				
				else
					onCreateAlertDialog("DVR setting error or Access denied.");
			}
			if( ck == 10)
				onCreateAlertDialog("This is unsupported function!");

			if( ck == 1001)
				onCreateAlertDialog("User ID is not valid!");
			if( ck == 1002)
				onCreateAlertDialog("User Password is not valid!");
			if( ck == 1003)
				onCreateAlertDialog("Authority error or Access denied");
			if( ck == 1004)
				onCreateAlertDialog("Unknown Error of Aurority");
			if( ck == 1005)
				onCreateAlertDialog("DVR is not connected!");
			if( ck == 1006)
				onCreateAlertDialog("Time out! DVR is not valid!");
			if( ck == 1007)
				onCreateAlertDialog("It can use only 1 camera mode(1view)");
			
			if( ck == 2007)
			{
				String strMsg = getResources().getString(R.string.msg_010);
				onCreateAlertDialog(strMsg);
			}
		}
	}; 
	

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		Log.e("tag", "surfaceChanged");
		if (mNot == 0)
		{
			Log.e("tag", "nativeSetSurface CALL 1 ");
			nativeSetSurface(holder.getSurface());
			Log.e("tag", "nativeSetSurface CALL 2");
		}
		mInitSurface = 1;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.e("tag", "surfaceCreated");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.e("tag", "savestartpoint#!!!!!!!   1");
		
		savestartpoint(1);
		
		mNot = 0;
		mInitRenderer=2;
	
		Intent returnIntent = new Intent();

		if (mRendererMode == 1)
			setResult(3,returnIntent);
		if (mRendererMode == 2)
			setResult(4,returnIntent);

		Log.e("tag", "surfaceDestroyed 1");
		Log.e("tag", "[!!!!!]surfaceDestroyed 2");

		android.os.Process.killProcess(android.os.Process.myPid());
	}
	

	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Overwrites startConfig.cfg with two bytes: '1' when need is 1, else '0', then a zero byte;
	 * exceptions are printed and ignored.
	 */
	public void savestartpoint(int need)
	{
		FileOutputStream fos;
		try
		{
			byte[] buffer = new byte[2];
			fos = openFileOutput("startConfig.cfg", Activity.MODE_PRIVATE);
			if (need==1)
				buffer[0] = 0x31;
			else buffer[0] = 0x30;
			fos.write(buffer);
			fos.close();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

		/**
		 * Drawable.Callback methods are left empty, so drawable scheduling requests have no
		 * effect.
		 */
		@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		
	}
}
