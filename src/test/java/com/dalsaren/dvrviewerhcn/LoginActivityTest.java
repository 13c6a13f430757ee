/*
 * Tests for the start-password screen. login launches it with STARTPASS "abcd", as MainActivity
 * does, then types a value and presses Start. A match finishes the screen with result code 9. Any
 * other input keeps it open and shows msg_011 in an alert.
 */
package com.dalsaren.dvrviewerhcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private LoginActivity login(String typed) {
		Intent intent = new Intent().putExtra("STARTPASS", "abcd");
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.editLoginPass)).setText(typed);
		activity.findViewById(R.id.buttonStart).performClick();
		return activity;
	}

	@Test
	public void rightPasswordClosesWithResult9() {
		Activity activity = login("abcd");
		assertEquals(9, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wrongOrEmptyPasswordWarns() {
		// A changed last character, a prefix and empty input all fail, so neither a partial match
		// nor an empty field is accepted.
		for (String typed : new String[] { "abce", "abc", "" }) {
			Activity activity = login(typed);
			assertTrue(!activity.isFinishing());
			assertEquals(activity.getString(R.string.msg_011),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}
}
