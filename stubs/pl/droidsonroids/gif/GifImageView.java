/*
 * Stand-in for pl.droidsonroids.gif.GifImageView (android-gif-drawable), which is not usable here.
 * A plain stand-in: an ImageView that shows the drawable the normal way, so a GIF shows its first
 * frame and does not animate.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for GIF drawables (stand-in: shows the first frame).
 */
public class GifImageView extends ImageView {

	public GifImageView(Context context) {
		super(context);
	}

	public GifImageView(Context context, AttributeSet attrs) {
		// Unlike the library, src and background attributes naming GIFs are not loaded as
		// GifDrawable here.
		super(context, attrs);
	}

}
