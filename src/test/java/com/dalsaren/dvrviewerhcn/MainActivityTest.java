/*
 * End-to-end Robolectric tests that begin from the manifest's launch intent, which must resolve to
 * MainActivity. Live and Play must pass the typed DVR fields and the five saved flags to
 * RendererActivity. A saved password must route to LoginActivity first, and Setup must open
 * ConfigActivity. One test carries on into the viewer and checks the login line that it sends to a
 * loopback ServerSocket. The helpers press and assertConfig are shared with the other tests of the
 * package.
 */
package com.dalsaren.dvrviewerhcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Starts the app as the launcher does: the package's launch intent from the manifest. */
	static Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class is resolved by name from the launch intent, so a change of launcher activity
		// shows up in the MainActivity assertion.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, intent).setup().get();
	}

	static Intent press(Activity main, int button, String strIP, int port) {
		((EditText) main.findViewById(R.id.editIPAddr)).setText(strIP);
		((EditText) main.findViewById(R.id.editPort)).setText(String.valueOf(port));
		((EditText) main.findViewById(R.id.editID)).setText("admin");
		((EditText) main.findViewById(R.id.editUsrPasswd)).setText("1234");
		main.findViewById(button).performClick();
		// getNextStartedActivity hands back the intent from the press and removes it from the
		// queue, so every press in a loop gets its own intent.
		return shadowOf(main).getNextStartedActivity();
	}

	static void assertConfig(Intent intent, String strConfig) {
		// The keys follow the order of the five characters, so "31011" checks SPLIT 3, MOTION 1,
		// OSD 0, ALARMOUT 1 and HDSHOW 1.
		String[] keys = { "SPLIT", "MOTION", "OSD", "ALARMOUT", "HDSHOW" };
		for (int i = 0; i < keys.length; i++)
			assertEquals(keys[i], strConfig.substring(i, i + 1), intent.getStringExtra(keys[i]));
	}

	@Test
	public void launchOpensMainScreenAndGoesLive() throws Exception {
		// Port 0 lets the system pick a free port. The 5 second timeout makes accept fail instead
		// of hanging if the viewer never connects.
		ServerSocket dvr = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		dvr.setSoTimeout(5000);
		Activity main = launch();
		assertEquals(MainActivity.class, main.getClass());
		Intent intent = press(main, R.id.LiveBtn, "127.0.0.1", dvr.getLocalPort());
		assertEquals(RendererActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("1", intent.getStringExtra("TYPE"));
		// No settings file exists in this test, so the defaults "20100" apply.
		assertConfig(intent, "20100");

		RendererActivity.mNot = 0;
		RendererActivity viewer = Robolectric.buildActivity(RendererActivity.class, intent).setup().get();
		RendererActivityTest.surfaceReady(viewer);
		Socket conn = dvr.accept();
		conn.setSoTimeout(5000);
		// The viewer's first line is "LOGIN <user> <password>", built from the fields typed on the
		// main screen.
		assertEquals("LOGIN admin 1234",
				new BufferedReader(new InputStreamReader(conn.getInputStream())).readLine());
		RendererActivity.nativeOnDestroy();
		dvr.close();
	}

	@Test
	public void savedPasswordAsksForLoginFirst() throws Exception {
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		ConfigActivityTest.change(config, 0, "abcd");
		config.findViewById(R.id.buttonSave).performClick();

		// Once a password is saved, onCreate of the launched screen starts LoginActivity straight
		// away, with "abcd" taken from byte 2 onward of the file.
		Intent login = shadowOf(launch()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("abcd", login.getStringExtra("STARTPASS"));
	}

	@Test
	public void liveAndPlayCarryTheSavedSettingsAndTheTypedDvr() throws Exception {
		Activity main = launch();
		// With no file yet nothing is started. The file saved afterward still reaches both presses
		// because startRenderer rereads it each time.
		assertNull(shadowOf(main).getNextStartedActivity());
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		ConfigActivityTest.change(config, 0, "abcd");
		config.findViewById(R.id.buttonSave).performClick();

		for (String strType : new String[] { "1", "2" }) {
			Intent intent = press(main, strType.equals("1") ? R.id.LiveBtn : R.id.PlayBtn, "127.0.0.1", 8000);
			assertEquals(strType, intent.getStringExtra("TYPE"));
			assertEquals("127.0.0.1", intent.getStringExtra("IPAddress"));
			assertEquals("8000", intent.getStringExtra("Port"));
			assertEquals("admin", intent.getStringExtra("UserID"));
			assertEquals("1234", intent.getStringExtra("Password"));
			// change selected split 3, motion on, OSD off, alarm out on and HD on, so bytes
			// 201..205 hold "31011".
			assertConfig(intent, "31011");
		}
	}

	@Test
	public void setupOpensSettings() throws Exception {
		Activity main = launch();
		main.findViewById(R.id.BtnSetup).performClick();
		assertEquals(ConfigActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
