package com.pelmelio.huicat.ui.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * RelativeLayout around one ImageView, so the factory can lay badges, GIFs or remote images over
 * the image.
 */
public class HCImageView extends RelativeLayout {

	private ImageView imageView;

	/**
	 * The inner image fills this view.
	 */
	public HCImageView(Context context) {
		super(context);
		imageView = new ImageView(context);
		addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Wraps an existing image (the drag-sort float view). This view gets RelativeLayout params of
	 * the image's size at once, before it has a parent.
	 */
	public HCImageView(Context context, ImageView wrapped) {
		super(context);
		imageView = wrapped;
		// Only width and height are copied from the image's params. Margins and rules are not
		// carried over.
		ViewGroup.LayoutParams imageParams = wrapped.getLayoutParams();
		LayoutParams params = imageParams != null
				? new LayoutParams(imageParams.width, imageParams.height)
				: new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(wrapped);
		// Set by hand because this view has no parent yet to supply params.
		setLayoutParams(params);
	}

	public ImageView getImageView() {
		return imageView;
	}
}
