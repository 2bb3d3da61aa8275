package com.pelmelio.huicat.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Display;

import com.pelmelio.huicat.R;
import com.pelmelio.huicat.ui.factory.HCViewFactory;
import com.pelmelio.huicat.ui.fragment.HCBaseFragment;
import com.pelmelio.huicat.utils.Utils;

/**
 * Explain: <显示单个页面的Activity>
 * Hosts one screen: the intent extras "identity", "dataUrl" and "levelMark" pick the fragment
 * class and become its arguments. Subclasses (HCLoginActivity) override initialize.
 */
public class HCFragmentActivity extends HCBaseActivity {

	protected Display display;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// initialize runs after setContentView because it adds the fragment into
		// fragment_container.
		initialize(savedInstanceState);
	}

	/**
	 * Adds the fragment for the intent's identity to fragment_container, tagged with the identity
	 * so HCBaseActivity can find it with findFragmentByTag. Its public identity field is set too, as
	 * HCListViewFragment reads no arguments. On a restore the fragment manager
	 * brings the old fragment back, so nothing is added.
	 */
	protected void initialize(Bundle savedInstanceState) {

		// Set even on a restore, because it comes before the early return.
		display = getWindowManager().getDefaultDisplay();

		if (savedInstanceState != null) {
			return;
		}

		Intent intent = getIntent();
		String identity = intent.getStringExtra("identity");

		try {
			// With no identity, the activity stays empty.
			if (!Utils.isEmptyStr(identity)) {
				Class cl = HCViewFactory.getClassFromIdentity(identity);

				// The class needs a public no-argument constructor. A class that is not an
				// HCBaseFragment throws ClassCastException, which is not caught here.
				HCBaseFragment fragment = (HCBaseFragment) cl.newInstance();
				fragment.identity = identity;
				Bundle bundle = new Bundle();
				bundle.putString("identity", identity);
				bundle.putString("dataUrl", intent.getStringExtra("dataUrl"));
				bundle.putString("levelMark", intent.getStringExtra("levelMark"));
				fragment.setArguments(bundle);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.fragment_container, fragment, identity)
						.commit();
			}
		} catch (ClassNotFoundException e) {
			// Failures are only logged, and the screen stays empty.
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

}
