package com.pelmelio.huicat.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.pelmelio.huicat.R;
import com.pelmelio.huicat.ui.listener.HCTextWatcher;
import com.pelmelio.huicat.utils.DensityUtil;

/**
 * EditText with an optional button drawn at its right end: a clear button (shown while there is
 * text) or an add-contact button that opens the contact picker.
 */
public class HCEditText extends EditText {

	public enum RIGHTBTN_TYPE {
		TYPE_CLEAR, TYPE_ADD_CONTACT
	}

	/**
	 * Told when the right button is used.
	 */
	public interface EditTextRightBtnListener {
		void didClearText();

		/**
		 * @param tag the field's tag (its identity), before the picker opens
		 */
		void addContact(Object tag);
	}

	/** request code of the contact pick, handled by HCBaseActivity.onActivityResult */
	private static final int REQUEST_CONTACT = 1;

	private RIGHTBTN_TYPE rightBtnType = null;
	private EditTextRightBtnListener listener = null;
	private Drawable rightDrawable = null;

	public HCEditText(Context context) {
		super(context);
		init();
	}

	public HCEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// the clear button follows the text
		addTextWatcherlistener(new HCTextWatcher.TextWatcherListener() {
			@Override
			public void onTextChanged(EditText view, String text) {
				updateRightBtn();
			}
		});
	}

	public void setRightBtnType(RIGHTBTN_TYPE type) {
		rightBtnType = type;
		// A null type loads the clear icon, but updateRightBtn then shows nothing because
		// rightBtnType is null.
		int res = type == RIGHTBTN_TYPE.TYPE_ADD_CONTACT ? R.drawable.contacts : R.drawable.deleteicon_2x;
		rightDrawable = getResources().getDrawable(res);
		int size = DensityUtil.getPx(20);
		// setCompoundDrawables needs bounds. The 20 dp width is also the hit area in onTouchEvent.
		rightDrawable.setBounds(0, 0, size, size);
		updateRightBtn();
	}

	public void setListener(EditTextRightBtnListener listener) {
		this.listener = listener;
	}

	public void addTextWatcherlistener(HCTextWatcher.TextWatcherListener watcherListener) {
		addTextChangedListener(new HCTextWatcher(this, watcherListener));
	}

	/**
	 * Text setter found by HCViewFactory.setTextData (setText is final in TextView).
	 */
	public void setTextEx(CharSequence text) {
		setText(text);
	}

	private void updateRightBtn() {
		if (rightBtnType == null) {
			return;
		}
		// The add-contact button always shows; the clear button shows only while there is text.
		boolean show = rightBtnType == RIGHTBTN_TYPE.TYPE_ADD_CONTACT || length() > 0;
		Drawable[] drawables = getCompoundDrawables();
		// Keeps the other three compound drawables.
		setCompoundDrawables(drawables[0], drawables[1], show ? rightDrawable : null, drawables[3]);
	}

	/**
	 * A touch that ends on the right button runs it; the touch still goes on to the EditText.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Drawable right = getCompoundDrawables()[2];
		if (right != null && event.getAction() == MotionEvent.ACTION_UP
				&& event.getX() >= getWidth() - getPaddingRight() - right.getBounds().width()) {
			if (rightBtnType == RIGHTBTN_TYPE.TYPE_CLEAR) {
				// Fires the text watcher, which hides the clear button again.
				setText("");
				if (listener != null) {
					listener.didClearText();
				}
			} else if (rightBtnType == RIGHTBTN_TYPE.TYPE_ADD_CONTACT) {
				if (listener != null) {
					listener.addContact(getTag());
				}
				// started from the Activity so the result comes back with request code 1
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				((Activity) getContext()).startActivityForResult(intent, REQUEST_CONTACT);
			}
		}
		// Always passed on, so focus and cursor handling still happen.
		return super.onTouchEvent(event);
	}
}
