/*
 * Drives the app from its first activity, or from a chosen screen, through up to ten activities it
 * starts in turn. For each one, start builds and sets up the activity and idles the main looper
 * about three seconds for network answers. show then prints its visible texts and draws its decor
 * view to a numbered PNG. The next activity comes from the application's queue of started intents,
 * and the screen counter numbers the output in order.
 */
package com.pelmelio.huicat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelmelio.huicat.backend.BackendStandIn;
import com.pelmelio.huicat.ui.activity.HCFragmentActivity;
import com.pelmelio.huicat.ui.activity.HCInitActivity;
import com.pelmelio.huicat.ui.fragment.HCBaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the app under Robolectric, its host here: a run, not a test (its name keeps it out
 * of `mvn test`). `mvn -q test -Dtest=StartApp` starts the backend stand-in (not with
 * -Dbackend=off), launches HCInitActivity, follows every activity it starts, waits for the data,
 * prints each screen and saves target/screens/NN-identity.png. -Didentity=X (and -DdataUrl=U)
 * opens HCFragmentActivity on that screen instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * Counts the screens shown so far; show puts it in the heading and file name, then increments
	 * it.
	 */
	private int screen = 0;

	@Test
	public void start() throws Exception {
		// backend is null when -Dbackend=off, so finally stops only a backend this run started.
		BackendStandIn backend = "off".equals(System.getProperty("backend")) ? null : BackendStandIn.start();
		try {
			String identity = System.getProperty("identity");
			Intent intent;
			if (identity != null && identity.length() > 0) {
				// The screen files are copied to storage on a first start: let HCInitActivity do that first.
				Robolectric.buildActivity(HCInitActivity.class).setup();
				// Clears the intents HCInitActivity started, so the loop follows the chosen screen
				// and not them.
				shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
				intent = new Intent(RuntimeEnvironment.getApplication(), HCFragmentActivity.class);
				intent.putExtra("identity", identity);
				intent.putExtra("dataUrl", System.getProperty("dataUrl"));
			} else {
				intent = new Intent(RuntimeEnvironment.getApplication(), HCInitActivity.class);
			}
			// Stops when no activity was started or after ten screens, so activities that start
			// each other cannot loop forever.
			for (int i = 0; intent != null && i < 10; i++) {
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
				waitForData();
				show(activity);
				intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
		} finally {
			if (backend != null) backend.stop();
		}
	}

	/** Idles the main looper while the network threads deliver their answers. */
	private void waitForData() throws InterruptedException {
		// Thirty rounds of 100 ms looper time plus a 100 ms sleep give the background threads
		// about three seconds of real time.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	private void show(Activity activity) throws Exception {
		String identity = activity.getClass().getSimpleName();
		if (activity instanceof FragmentActivity) {
			// Both containers are checked, and a later one with an identity overrides an earlier
			// one, so main_view wins when both have one.
			for (int id : new int[]{R.id.fragment_container, R.id.main_view}) {
				Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(id);
				if (fragment instanceof HCBaseFragment && ((HCBaseFragment) fragment).identity != null)
					identity = ((HCBaseFragment) fragment).identity;
			}
		}
		View root = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		System.out.println("=== screen " + screen + ": " + activity.getClass().getSimpleName()
				+ " [" + identity + "]" + (activity.isFinishing() ? " (finished)" : ""));
		for (String text : texts)
			System.out.println("    " + text);

		// A decor view not yet laid out has zero size, and no zero-sized bitmap can be created, so
		// the image is skipped.
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File dir = new File("target/screens");
			dir.mkdirs();
			// For example, screen 3 with identity detail_todo gives 03-detail_todo.png.
			File png = new File(dir, String.format("%02d-%s.png", screen, identity));
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("    -> " + png.getPath());
		}
		screen++;
	}

	private void collectTexts(View view, List<String> texts) {
		// Hidden views and everything under them are left out, since isShown is false for the view
		// and its children.
		if (!view.isShown())
			return;
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			// The label is the class name plus any String tag, for example "TextView TitleText".
			String label = view.getClass().getSimpleName() + (view.getTag() instanceof String ? " " + view.getTag() : "");
			// An empty EditText is listed by its hint in brackets, so empty input fields still
			// appear.
			if (textView.getText().length() > 0)
				texts.add(label + ": " + textView.getText());
			else if (view instanceof EditText && textView.getHint() != null)
				texts.add(label + ": [" + textView.getHint() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
		}
	}
}
