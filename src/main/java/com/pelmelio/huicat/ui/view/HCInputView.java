/*
 * Builds an input bar: a RelativeLayout that holds a text field made by HCViewFactory and,
 * optionally, a green send button to its right. doTextField must run first, because every other
 * method does nothing while textField is null. Click, focus and text-watch listeners go to the
 * text field rather than to the bar, and the send button reports clicks through the listener given
 * to setSendBtnClickListener.
 */
package com.pelmelio.huicat.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pelmelio.huicat.Global.Global;
import com.pelmelio.huicat.R;
import com.pelmelio.huicat.ui.factory.HCViewFactory;
import com.pelmelio.huicat.ui.listener.HCTextWatcher;
import com.pelmelio.huicat.utils.ColorUtil;
import com.pelmelio.huicat.utils.DensityUtil;

import java.util.Map;

public class HCInputView extends RelativeLayout {

	private View textField = null;
	private View sendView = null;
	private Context mContext = null;
	private OnClickListener sendBtnOnClickListener = null;
	
	/**
	 * Writes a default width of 320 into the caller's map when it has no "width" entry, so the map
	 * is changed in place.
	 */
	public HCInputView(Context context, Map<String, Object> viewDic) {
		super(context);
		mContext = context;
		if (viewDic.get("width") == null) {
			viewDic.put("width", 320);
		}
	}

	/**
	 * Replaces the field's background with a factory gradient in the dark gray colour, and when
	 * the field is an HCEditText it wraps text onto up to four lines.
	 */
	public void doTextField(HCViewFactory factory, Map<String, Object> dic) {
		textField = factory.doTextField(this, dic);
		
		Drawable defaultDrawable = factory.createGradientDrawable(0, ColorUtil
				.getInstance().parseColor("mydarkgray"), 1, 0);
		textField.setBackgroundDrawable(defaultDrawable);
		
		if (textField instanceof HCEditText) {
			((HCEditText)textField).setSingleLine(false);
			((HCEditText)textField).setMaxLines(4);
		}
	}

	/**
	 * The cast needs the bar to already hold RelativeLayout.LayoutParams, which holds once it has
	 * a RelativeLayout parent; the rule keeps it above the sibling with id footer_frame.
	 */
	public void setDefaultSetting() {
		LayoutParams lp = (LayoutParams) this.getLayoutParams();
		lp.addRule(RelativeLayout.ABOVE, R.id.footer_frame);
		this.setLayoutParams(lp);
		this.setFocusableInTouchMode(true);
	}

	/**
	 * Overrides View.setOnClickListener, so the bar itself gets no listener, and the call is
	 * dropped before doTextField.
	 */
	public void setOnClickListener(OnClickListener l) {
		if (textField != null) {
			textField.setOnClickListener(l);
		}
	}
	
	public void addTextWatcher(HCTextWatcher.TextWatcherListener watcherListener) {
		if (textField != null && textField instanceof HCEditText) {
			((HCEditText)textField).addTextWatcherlistener(watcherListener);
		}
	}
	
	public void setOnFocusChangeListener (OnFocusChangeListener l) {
		if (textField != null) {
			textField.setOnFocusChangeListener(l);
		}
	}
	
	/**
	 * Focus comes first because the input method manager shows the keyboard for the focused view.
	 */
	public void showKeyboard() {
		if (textField != null) {
			if (!textField.hasFocus()) {
				textField.requestFocus();
			}
			Global.inputMethodManager.showSoftInput(textField, 0);
		}
	}
	
	public void hideKeyboard() {
		if (textField != null) {
			Global.inputMethodManager.hideSoftInputFromWindow(textField.getWindowToken(), 0);
		}
	}
	
	/**
	 * Adding sendView before reading its params makes them RelativeLayout.LayoutParams for the
	 * cast; the area fills the width right of the field, which needs an id.
	 */
	public void addSendBtn() {
		if (textField != null) {
			sendView = new RelativeLayout(mContext);
			this.addView(sendView);
			
			LayoutParams lp = (LayoutParams)sendView.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.FILL_PARENT;
			lp.height = this.getMeasuredHeight();
			lp.addRule(RIGHT_OF, textField.getId());
			sendView.setLayoutParams(lp);
			
			HCButton sendBtn = new HCButton(mContext);
			((ViewGroup)sendView).addView(sendBtn);
			LayoutParams lp2 = (LayoutParams)sendBtn.getLayoutParams();
			lp2.addRule(CENTER_IN_PARENT);
			lp2.height = textField.getMeasuredHeight();
			lp2.width = DensityUtil.getPx(38);
			sendBtn.setLayoutParams(lp2);
			
			GradientDrawable gd = new GradientDrawable();
			gd.setColor(ColorUtil.getInstance().parseColor("mygreen"));
			gd.setCornerRadius(6);
			sendBtn.setBackgroundDrawable(gd);
			
			sendBtn.setTextColor(ColorUtil.getInstance().parseColor("white"));
			sendBtn.setText(mContext.getResources().getString(R.string.send));
			sendBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.getPx(12));
			
			// Passes the text field, not the button, to the outer listener; clicks do nothing
			// until one is set.
			sendBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (sendBtnOnClickListener != null && textField != null) {
						sendBtnOnClickListener.onClick(textField);
					}
				}
			});
		}
	}
	
	/**
	 * With no send view yet this creates one instead, without applying the visibility argument.
	 */
	public void setSendBtnVisibility(int visibility) {
		if (sendView != null) {
			sendView.setVisibility(visibility);
		} else {
			addSendBtn();
		}
	}
	
	public void setSendBtnClickListener(OnClickListener listener) {
		sendBtnOnClickListener = listener; 
	}
	
}
