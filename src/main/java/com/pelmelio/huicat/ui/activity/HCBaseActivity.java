/*
 * Shared base for the app's fragment activities, relaying messages between an activity and the
 * fragments it hosts. Each fragment that implements IActivity2Fragment is registered through a
 * weak reference when it attaches. Fragment messages go only to listeners that report needHandle.
 * Results from launched activities are routed by request code: a picked contact (1) goes to every
 * live listener, and a URL result (2) goes to one tagged fragment or is handed further back to
 * this activity's own caller.
 */
package com.pelmelio.huicat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.pelmelio.huicat.Global.Global;
import com.pelmelio.huicat.ui.listener.IActivity2Fragment;
import com.pelmelio.huicat.ui.listener.IFragment2Activity;
import com.pelmelio.huicat.utils.ContactsUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base activity
 *
 */
public class HCBaseActivity extends FragmentActivity implements
		IFragment2Activity {
	/**
	 * Weak references let detached fragments be collected; cleared entries are skipped when
	 * sending but stay in the list, so the logged size counts them too.
	 */
	protected List<WeakReference<IActivity2Fragment>> listeners = new ArrayList<WeakReference<IActivity2Fragment>>();

	@Override
	public void onAttachFragment(Fragment fragment) {
		// Refreshes the shared Global display, application and input manager before any fragment
		// runs, so fragments can read them from the moment they attach.
		Global.setDisplay(getWindowManager().getDefaultDisplay());
		Global.app = getApplication();
		Global.inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		if (fragment instanceof IActivity2Fragment) {
			listeners.add(new WeakReference<IActivity2Fragment>(
					(IActivity2Fragment) fragment));
		}
		Log.e("IActivity2Fragment", "size=" + listeners.size() + "  name="
				+ fragment.getClass().getSimpleName());
		super.onAttachFragment(fragment);
	}

	@Override
	public void handleFragmentMessage(Map<String, Object> map) {
		for (WeakReference<IActivity2Fragment> reference : listeners) {
			if (reference.get() != null && reference.get().needHandle()) {
				reference.get().handleActivityMessage(map);
			}
		}
	}

	/**
	 * Marks the result with finish=true, so a caller that launched this activity with request code
	 * 2 also finishes in onActivityResult, closing the chain of screens.
	 */
	public void finishAll() {
		Intent intent = new Intent("");
		intent.putExtra("finish", true);
		setResult(RESULT_OK, intent);
		finish();
	}

	/*
	 * (non Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both request codes read the returned Intent, so a result without data is ignored.
		if (data != null) {
			switch (requestCode) {
			case 1: {
				// Builds the contact from the picked entry's URI; when it cannot be read (null),
				// nothing is sent.
				ContactsUtils.PersonContacts person = ContactsUtils
						.getContacts(HCBaseActivity.this, data.getData());
				if (person != null) {
					Map<String, Object> _map = new HashMap<String, Object>();
					_map.put("contact", person);
					for (WeakReference<IActivity2Fragment> reference : listeners) {
						if (reference.get() != null) {
							reference.get().handleActivityMessage(_map);
						}
					}
				}
				break;
			}
			case 2:
				if (resultCode == RESULT_OK) {
					String identity = data.getStringExtra("identity");
					String dataUrl = data.getStringExtra("forceUrl");
					boolean finish = data.getBooleanExtra("finish", false);
					// finish() only schedules closing, so the URL below is still delivered in this
					// same call.
					if (finish) {
						finish();
					}
					// No identity means the URL is meant for every live listener on this screen,
					// sent whether or not it reports needHandle.
					if (identity == null) {
						Map<String, Object> _map = new HashMap<String, Object>();
						_map.put("forceUrl", dataUrl);
						for (WeakReference<IActivity2Fragment> reference : listeners) {
							if (reference.get() != null) {
								reference.get().handleActivityMessage(_map);
							}
						}
					} else {
						Fragment childFragment = getSupportFragmentManager()
								. findFragmentByTag(identity);
						// No fragment here carries that tag, so the URL and identity are passed
						// back as this activity's result and it goes back; each earlier screen
						// repeats this until one has a fragment with that tag.
						if (childFragment == null) {
							Intent intent = new Intent("");
							intent.putExtra("forceUrl", dataUrl);
							intent.putExtra("identity", identity);
							setResult(RESULT_OK, intent);
							onBackPressed();
						} else if (childFragment instanceof IActivity2Fragment) {
							Map<String, Object> _map = new HashMap<String, Object>();
							_map.put("forceUrl", dataUrl);
							((IActivity2Fragment) childFragment).handleActivityMessage(_map);
						}
					}
				}

				break;

			default:
				break;
			}
		}
	};
}
