/*
 * Starts HCInitActivity and checks what it leaves behind: the stored version, copied screen JSON
 * files, the HCMItem setting, the stubbed push counters and the next activity started. A start
 * with no stored version, or with one that differs from the package's versionCode, copies the
 * screens, starts push and opens login. A start with a matching version keeps files already on
 * disk, resumes push and opens the tabs.
 */
package com.pelmelio.huicat.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.baidu.android.pushservice.PushManager;
import com.pelmelio.huicat.utils.FileUtil;
import com.pelmelio.huicat.utils.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static com.pelmelio.huicat.AppTestBase.setStatic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start through HCInitActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private int versionCode;

	@Before
	public void fresh() throws Exception {
		// The FileUtil singleton and the push counters are static, so they outlive a test; they
		// are reset here to keep counts per test.
		setStatic(FileUtil.class, "instance", null);
		PushManager.startCount = PushManager.resumeCount = 0;
		// The package's versionCode is what the init screen is expected to store under
		// "app_version".
		versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
	}

	@Test
	public void firstStartSetsUpAndOpensRegistrationLaterStartsOpenTheTabs() throws Exception {
		Activity init = Robolectric.buildActivity(HCInitActivity.class).setup().get();
		// Setup runs the whole create–resume cycle, and by its end the init activity has already
		// finished itself.
		assertTrue(init.isFinishing());
		assertEquals(versionCode, SharedPreferencesUtil.getSettingInt(app, "app_version"));
		assertTrue(new File(app.getFilesDir(), "edit_registrationHome.json").isFile());
		assertEquals("1", SharedPreferencesUtil.getSetting(app, "HCMItem"));
		assertEquals(1, PushManager.startCount);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(HCLoginActivity.class.getName(), next.getComponent().getClassName());
		// Opened with the very intent init sent; no name is saved yet, so the registration button
		// is shown.
		Activity login = Robolectric.buildActivity(HCLoginActivity.class, next).setup().get();
		assertNotNull(login.getWindow().getDecorView().findViewWithTag("registerButton"));

		// The stored version now matches, so push is resumed rather than started again, leaving
		// startCount at 1.
		Robolectric.buildActivity(HCInitActivity.class).setup();
		assertEquals(1, PushManager.resumeCount);
		assertEquals(1, PushManager.startCount);
		assertEquals(HCTabFragmentActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void screensAreCopiedAgainOnlyAfterAVersionChange() throws Exception {
		Robolectric.buildActivity(HCInitActivity.class).setup();
		File screen = new File(app.getFilesDir(), "detail_todo.json");
		// Overwrites a copied screen so that a later copy can be told apart from no copy.
		Files.write(screen.toPath(), "{}".getBytes());

		Robolectric.buildActivity(HCInitActivity.class).setup();
		assertEquals("{}", new String(Files.readAllBytes(screen.toPath())));

		// Installed over another version: a first start again
		SharedPreferencesUtil.setSetting(app, "app_version", versionCode + 1);
		// Drops the intents queued by the two earlier starts, so the next one read is from this
		// start.
		shadowOf(app).clearNextStartedActivities();
		Robolectric.buildActivity(HCInitActivity.class).setup();
		assertTrue(new String(Files.readAllBytes(screen.toPath())).contains("todo1"));
		assertEquals(versionCode, SharedPreferencesUtil.getSettingInt(app, "app_version"));
		// Two starts so far were first starts (the initial one and this one), so push was started
		// twice.
		assertEquals(2, PushManager.startCount);
		assertEquals(HCLoginActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
