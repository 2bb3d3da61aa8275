package com.pelmelio.huicat.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelmelio.huicat.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registration and login on the shipped screens, against a recording server on 8080 (the
 * screens' backend address).
 */
public class LoginTest extends AppTestBase {

	@Test
	public void registrationSavesTheNameAndLoginSendsTheFields() throws Exception {
		// First start: no saved name, so the registration screen
		Activity register = Robolectric.buildActivity(HCLoginActivity.class).setup().get();
		// The fields are found by tag, so a screen must keep these tag names.
		View root = register.getWindow().getDecorView();
		((TextView) root.findViewWithTag("username")).setText("alice");
		((TextView) root.findViewWithTag("mobile")).setText("13800000000");
		((TextView) root.findViewWithTag("password")).setText("secret");
		root.findViewWithTag("registerButton").performClick();
		// Registration ends by starting the tabs, and the request is read only after that.
		waitUntil(() -> HCTabFragmentActivity.class.getName().equals(nextStarted()));
		Map<String, String> sent = requestsWith("/register.json").get(0).fields;
		assertEquals("alice", sent.get("username"));
		assertEquals("13800000000", sent.get("mobile"));
		assertEquals("POST", requestsWith("/register.json").get(0).method);

		// Next login: the saved name is shown again on the login screen
		Activity login = Robolectric.buildActivity(HCLoginActivity.class).setup().get();
		root = login.getWindow().getDecorView();
		// The login button shows, not the register one, because the registration above saved the
		// name.
		assertNotNull(root.findViewWithTag("loginButton"));
		assertEquals("alice", ((TextView) root.findViewWithTag("username")).getText().toString());
		// The name is filled in again, but the password never is.
		assertEquals("", ((TextView) root.findViewWithTag("password")).getText().toString());
		((TextView) root.findViewWithTag("password")).setText("pw1");
		root.findViewWithTag("loginButton").performClick();

		waitUntil(() -> HCTabFragmentActivity.class.getName().equals(nextStarted()));
		sent = requestsWith("/login.json").get(0).fields;
		assertEquals("alice", sent.get("username"));
		assertEquals("pw1", sent.get("password"));
	}

	/** The class name of the next activity started, or null. */
	private String nextStarted() {
		// Each call takes an intent off the queue, so waitUntil drains earlier starts until the
		// tabs appear.
		Intent next = shadowOf(app).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}
}
