package com.pelmelio.huicat.ui.listener;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * TextWatcher bound to one EditText; after each change it hands the field and its current text to
 * a TextWatcherListener.
 */
public class HCTextWatcher implements TextWatcher {

	/**
	 * Receives the edited field and its whole text after every change.
	 */
	public interface TextWatcherListener {
		void onTextChanged(EditText view, String text);
	}

	private EditText view;
	private TextWatcherListener listener;

	public HCTextWatcher(EditText view, TextWatcherListener listener) {
		// listener may be null, and then changes are ignored.
		this.view = view;
		this.listener = listener;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (listener != null) {
			// Runs after the change is applied, so the text is the field's full new content.
			// Editing the field from the listener triggers this again.
			listener.onTextChanged(view, s.toString());
		}
	}
}
