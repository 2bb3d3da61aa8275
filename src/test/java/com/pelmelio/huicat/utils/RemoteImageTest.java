package com.pelmelio.huicat.utils;

import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelmelio.huicat.AppTestBase;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;

/**
 * A screen whose image is an http URL downloads it through ImageLoader, shows it, and
 * takes it from the cache the next time. In the native graphics mode, as the start runs, decoding
 * the cached file needs the pom's --add-opens java.base/java.io.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteImageTest extends AppTestBase {

	@Test
	public void httpImageIsShownAndLoadedOnce() throws Exception {
		// 7 × 5 pixels, so the width and height tell this image apart from any other image.
		answers.put("/x.png", png(7, 5));
		answers.put("/page", "{\"logo\":\"" + BASE + "/x.png\"}");

		ImageView first = remoteImageOf();
		waitUntil(() -> first.getDrawable() instanceof BitmapDrawable);
		assertEquals(7, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());

		// Again, and again after the memory cache is gone (a new process): one download
		ImageView second = remoteImageOf();
		waitUntil(() -> second.getDrawable() instanceof BitmapDrawable);
		// memoryCache is a private static field. Emptying it makes the third load come from the
		// file cache.
		Field memory = ImageLoader.class.getDeclaredField("memoryCache");
		memory.setAccessible(true);
		((android.util.LruCache) memory.get(null)).evictAll();
		ImageView third = remoteImageOf();
		waitUntil(() -> third.getDrawable() instanceof BitmapDrawable);
		assertEquals(5, ((BitmapDrawable) third.getDrawable()).getBitmap().getHeight());
		// Three displays but one download, so the second and third came from the caches.
		assertEquals(1, requestsWith("/x.png").size());
	}

	/** An https image goes to the loader as well, not to the drawables by name. */
	@Test
	public void httpsImageGoesToTheLoader() {
		answers.put("/page", "{\"logo\":\"https://127.0.0.1:1/x.png\"}");
		// Nothing needs to answer on port 1: the test checks only the URL handed to the loader in
		// this tag.
		assertEquals("https://127.0.0.1:1/x.png", remoteImageOf().getTag("imageUrl".hashCode()));
	}

	/** Opens the login screen with data that gives its logo an http image; the image view added for it. */
	private ImageView remoteImageOf() {
		ViewGroup logo = (ViewGroup) root(open("edit_loginHome", BASE + "/page")).findViewWithTag("logo");
		// The image view is added after the logo's existing child, so the last child must be an
		// ImageView and there must be more than one.
		waitUntil(() -> logo.getChildAt(logo.getChildCount() - 1) instanceof ImageView
				&& logo.getChildCount() > 1);
		return (ImageView) logo.getChildAt(logo.getChildCount() - 1);
	}

	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
