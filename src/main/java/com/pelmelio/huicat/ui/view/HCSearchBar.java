/*
 * Wraps an inflated search layout made of an input field with a clear button, a search icon and a
 * cancel button, and exposes setters that pass through to the input. Focus on the input drives the
 * cancel button: it shows while the input is focused and is gone otherwise. The bar's own focus
 * listener is told first, with the bar as the view. The keyboard's search action and the cancel
 * button both close the IME and clear focus; search then calls the listener given to
 * setOnClickListener, and cancel calls the one from setCancelBtnClickListener.
 */
package com.pelmelio.huicat.ui.view;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmelio.huicat.Global.Global;
import com.pelmelio.huicat.R;
import com.pelmelio.huicat.ui.listener.HCTextWatcher;

public class HCSearchBar extends RelativeLayout{
	private Context mContext = null;
	private HCEditText inputView = null;
	private ImageView leftButton = null;
	private Button rightButton = null;
	/**
	 * Only stored and returned through holdScopeButtons and getScopeButtons; the bar itself never
	 * reads it.
	 */
	private Object scopeButtons = null;
	private OnClickListener cancelBtnOnclickListener = null;
	private OnClickListener onClickListener = null;
	private OnFocusChangeListener onFocusChangeListener = null;
	
	public HCSearchBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public HCSearchBar(Context context) {
		super(context);
		init(context);
	}

	public HCSearchBar(Context ctx, AttributeSet attrs){
     	super(ctx, attrs);
     	init(ctx);
    }
	

	/**
	 * All three constructors call this after super returns, so the listener fields declared below
	 * are already set. Inflating with this bar as root attaches the layout's children to the bar
	 * and returns the bar, which is why the cast to RelativeLayout holds.
	 */
	private void init(Context context){
		mContext = context;
		RelativeLayout relativeLayout =  (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.l_search, this);
		inputView = (HCEditText) relativeLayout.findViewById(R.id.search_input);
		inputView.setOnFocusChangeListener(onInputFocusChangeListener);
		inputView.setRightBtnType(HCEditText.RIGHTBTN_TYPE.TYPE_CLEAR);
		leftButton = (ImageView) relativeLayout.findViewById(R.id.search_icon);
		rightButton = (Button) relativeLayout.findViewById(R.id.search_cancel);
		rightButton.setOnClickListener(rightBtnOnclickListener);
		// A caller's setOnEditorActionListener replaces this listener, and with it the keyboard
		// closing and the search relay.
		inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Every action closes the keyboard and drops focus, which also hides the cancel
				// button through the focus listener.
				Global.closeIME(inputView.getWindowToken());
				inputView.clearFocus();
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:
					handled = true;
					break;
				// Only the search action reaches the listener. Done is consumed without a
				// callback, and any other action returns false so default handling runs.
				case EditorInfo.IME_ACTION_SEARCH:
					handled = true;
					if(onClickListener != null) {
						onClickListener.onClick(HCSearchBar.this);
					}
					break;
				default:
					break;
				}
				return handled;
			}
		});
	}
	
	/**
	 * Stored instead of passed to super, so a tap on the bar does nothing; the listener is called
	 * only from the search action, with the bar as the view.
	 */
	@Override
	public void setOnClickListener(OnClickListener listener){
		this.onClickListener = listener;
	}
	
	public void setImeOptions(int imeOptions) {
		inputView.setImeOptions(imeOptions);
	}
	
	public void setHint(CharSequence hint){
		inputView.setHint(hint);
	}
	
	public void setTextColor(int color){
		inputView.setTextColor(color);
	}
	
	/**
	 * The size is taken in raw pixels, not sp.
	 */
	public void setTextSize(int size){
		inputView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
	
	/**
	 * Replaces the icon's background, not its image source.
	 */
	public void setSearchIcon(int resId){
		leftButton.setBackgroundResource(resId);
	}
	
	public void holdScopeButtons(Object scopeButtons){
		this.scopeButtons = scopeButtons;
	}
	
	public Object getScopeButtons(){
		return scopeButtons;
	}
	
	public Editable getText(){
		return inputView.getText();
	}
	
	public void setText(CharSequence str) {
		inputView.setText(str);
	}
	
	/**
	 * Not attached to the bar. The input's focus listener relays each change to it and passes the
	 * bar as the view.
	 */
	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener l) {
		onFocusChangeListener = l;
	}
	
	private OnFocusChangeListener onInputFocusChangeListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(onFocusChangeListener != null) {
				onFocusChangeListener.onFocusChange(HCSearchBar.this, hasFocus);
			}
			if(hasFocus){
				rightButton.setVisibility(View.VISIBLE);
			}else{
				rightButton.setVisibility(View.GONE);
			}
		}
	};
	
	public void setCancelBtnClickListener(OnClickListener listener) {
		this.cancelBtnOnclickListener = listener;
	}
	
	/**
	 * Clearing focus first hides this button through the focus listener. The caller's listener
	 * then gets the cancel button, not the bar.
	 */
	private OnClickListener rightBtnOnclickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			inputView.clearFocus();
			Global.closeIME(inputView.getWindowToken());
			if(cancelBtnOnclickListener != null) {
				cancelBtnOnclickListener.onClick(v);
			}
		}
	};
	
	public void addTextWatcher(HCTextWatcher.TextWatcherListener listener){
		inputView.addTextWatcherlistener(listener);
	}
	
	/**
	 * Clears the input's focus and closes the keyboard; super.clearFocus is not called.
	 */
	@Override
	public void clearFocus(){
		Global.closeIME(inputView.getWindowToken());
		inputView.clearFocus();
	}
	
	public void setOnEditorActionListener(TextView.OnEditorActionListener l){
		if (inputView != null) 
			inputView.setOnEditorActionListener(l);
	}
	
	@Override
	public void setTag(int key,Object tag){
		// Tags under the hash of "searchUrl" are stored on the input field, so they must be read
		// back from it. Every other key stays on the bar.
		if(key == "searchUrl".hashCode() && inputView != null){
			inputView.setTag(key,tag);
		}else{
			super.setTag(key,tag);
		}
	}
}
