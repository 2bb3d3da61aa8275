package com.pelmelio.huicat.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.pelmelio.huicat.ui.activity.HCFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotTmpTest extends AdapterJobsTestBase {
	static void shot(android.app.Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("/tmp/wt3-shots/" + name + ".png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
	@Test
	public void shots() throws Exception {
		HCFragmentActivity a = open(System.getProperty("shot.id", "chat_candidate"), System.getProperty("shot.url"));
		step(3000); waitUntil(() -> true); Thread.sleep(1000); step(500);
		View root = a.getWindow().getDecorView();
		if (root.findViewWithTag("message") != null) { ((EditText) root.findViewWithTag("message")).setText("你好"); step(200); }
		shot(a, "shot-" + System.getProperty("shot.id", "chat_candidate"));
	}
}
