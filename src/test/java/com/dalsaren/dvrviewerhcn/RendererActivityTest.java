/*
 * Drives RendererActivity against a loopback ServerSocket that reads what the viewer sends and
 * writes answer lines back. Each test builds the viewer from viewerIntent and reports a 640x480
 * surface through surfaceReady. The test then accepts the connection, checks for "LOGIN admin
 * 1234" and sends DVR answers through answer. The dvr, conn and stream fields are set per test,
 * mNot is reset before each test and nativeOnDestroy runs after it. The cases cover extras
 * becoming fields, the network warning and startConfig.cfg, answer codes 1, 2, 1002 and 2007,
 * touch forwarding and the back key.
 */
package com.dalsaren.dvrviewerhcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RendererActivityTest {
	private ServerSocket dvr;
	/**
	 * conn and the two streams are set only by connected; tests that never connect leave them
	 * null.
	 */
	private Socket conn;
	private BufferedReader fromViewer;
	private OutputStream toViewer;

	@Before
	public void startDvr() throws Exception {
		dvr = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// The 5 second timeout makes accept fail instead of blocking the test forever.
		dvr.setSoTimeout(5000);
		RendererActivity.mNot = 0;
	}

	@After
	public void stopDvr() throws Exception {
		RendererActivity.nativeOnDestroy();
		dvr.close();
	}

	static Intent viewerIntent(String strType, int port) {
		// These values match the "31011" that MainActivityTest expects from saved settings, so
		// both tests describe the same viewer start.
		return new Intent().putExtra("TYPE", strType).putExtra("IPAddress", "127.0.0.1")
				.putExtra("Port", String.valueOf(port)).putExtra("UserID", "admin")
				.putExtra("Password", "1234").putExtra("SPLIT", "3").putExtra("MOTION", "1")
				.putExtra("OSD", "0").putExtra("ALARMOUT", "1").putExtra("HDSHOW", "1");
	}

	static void tick() {
		// idleFor moves the paused main looper's clock forward by 500 ms and runs every task
		// falling due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Plays Android's part once the surface exists, then lets the 500 ms check run. */
	static void surfaceReady(RendererActivity activity) {
		SurfaceView view = (SurfaceView) activity.findViewById(R.id.surfaceview);
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceChanged(view.getHolder(), 0, 640, 480);
		tick();
	}

	/** Starts the viewer with the DVR listening, and returns it once the DVR has read its login. */
	private RendererActivity connected(String strType) throws Exception {
		RendererActivity activity = Robolectric.buildActivity(RendererActivity.class,
				viewerIntent(strType, dvr.getLocalPort())).setup().get();
		surfaceReady(activity);
		// accept comes after tick because the connection attempt starts from code that the tick
		// runs; a backlog of 1 holds the pending connection until then.
		conn = dvr.accept();
		conn.setSoTimeout(5000);
		fromViewer = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		toViewer = conn.getOutputStream();
		assertEquals("LOGIN admin 1234", fromViewer.readLine());
		return activity;
	}

	private void answer(String line) throws Exception {
		toViewer.write((line + "\n").getBytes());
		toViewer.flush();
		// The sleep gives the viewer time to receive the line before tick runs whatever it posted
		// to the main looper.
		Thread.sleep(50);
		tick();
	}

	private static String warning() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void extrasReachTheViewerAndItLogsIn() throws Exception {
		RendererActivity activity = connected("1");
		// TYPE "1" gives mode 1 and SPLIT "3" gives mSplit 9, while each of the other flags is
		// read as the digit it carries.
		assertEquals(1, activity.mRendererMode);
		assertEquals(9, activity.mSplit);
		assertEquals(1, activity.mMotion);
		assertEquals(0, activity.mOSD);
		assertEquals(1, activity.mAlarm);
		assertEquals(1, activity.mHDUse);
	}

	@Test
	public void noDvrWarnsAndOkRecordsStartPoint0() throws Exception {
		int port = dvr.getLocalPort();
		// The port is closed before the viewer starts, so its connection attempt is refused.
		dvr.close();
		RendererActivity activity = Robolectric.buildActivity(RendererActivity.class,
				viewerIntent("1", port)).setup().get();
		surfaceReady(activity);
		assertTrue(warning().startsWith("Network is not valid! "));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		tick();
		FileInputStream fis = activity.openFileInput("startConfig.cfg");
		// After OK, the first byte of startConfig.cfg is the ASCII character '0'.
		assertEquals('0', fis.read());
		fis.close();
	}

	@Test
	public void dvrAnswersShowTheirWarnings() throws Exception {
		RendererActivity activity = connected("1");
		answer("1002");
		assertEquals("User Password is not valid!", warning());
		answer("2007");
		assertEquals(activity.getString(R.string.msg_010), warning());
	}

	@Test
	public void code2OpensTheWebSetupOrWarnsWithoutPort() throws Exception {
		RendererActivity activity = connected("1");
		answer("2 8080");
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The URL joins the viewer's IP, the port from the answer and the user and password from
		// the extras.
		assertEquals("http://127.0.0.1:8080/cgi-bin/cgi_setup.cgi?admin&1234", web.getDataString());
		answer("2");
		assertEquals("DVR setting error or Access denied.", warning());
		// A "2" with no port only warns and starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void code1ClosesTheViewer() throws Exception {
		RendererActivity activity = connected("1");
		answer("1");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void touchesReachTheDvr() throws Exception {
		RendererActivity activity = connected("1");
		SurfaceView view = (SurfaceView) activity.findViewById(R.id.surfaceview);
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 + 100 * i;
			coords[i].y = 20 + 100 * i;
		}
		// Pointer 0 goes down, then one move carries two pointers, then the up event. The expected
		// lines show pointer 1 reported as DOWN when it first appears in a move, and lifted before
		// pointer 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, props, coords,
				0, 0, 1, 1, 0, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 20, 0));
		for (String line : new String[] { "DOWN 0 10 20", "MOVE 0 10 20", "DOWN 1 110 120",
				"MOVE 1 110 120", "UP 1 110 120", "UP 0 10 20" })
			assertEquals(line, fromViewer.readLine());
	}

	@Test
	public void backFourTimesLeavesWithResult3Or4() throws Exception {
		for (String strType : new String[] { "1", "2" }) {
			RendererActivity activity = connected(strType);
			for (int i = 0; i < 4; i++) {
				// Every press sends both key-down and key-up, and only the fourth press finishes
				// the viewer.
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				assertEquals(i == 3, activity.isFinishing());
			}
			assertEquals(strType.equals("1") ? 3 : 4, shadowOf(activity).getResultCode());
			// A null from readLine means the viewer closed the connection; the next loop pass
			// connects again through the same dvr socket.
			assertNull(fromViewer.readLine());
		}
	}
}
