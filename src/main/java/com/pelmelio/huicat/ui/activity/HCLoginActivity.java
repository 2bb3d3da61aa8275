package com.pelmelio.huicat.ui.activity;

import android.os.Bundle;
import android.util.Log;

import com.pelmelio.huicat.R;
import com.pelmelio.huicat.ui.factory.HCViewFactory;
import com.pelmelio.huicat.ui.fragment.HCBaseFragment;
import com.pelmelio.huicat.utils.LocationUtil;
import com.pelmelio.huicat.utils.SharedPreferencesUtil;
import com.pelmelio.huicat.utils.Utils;

/**
 * Explain: <用户登录Activity>
 */
public class HCLoginActivity extends HCFragmentActivity {


	/**
	 * Picks the first screen from the saved user name and shows it as a fragment created by
	 * reflection.
	 */
	@Override
	protected void initialize(Bundle savedInstanceState) {

		display = getWindowManager().getDefaultDisplay();

        //跳转的页面
		String identity = "edit_loginHome";

		// After a restore the fragment manager puts back the fragment it already had, so adding
		// another here would give two.
		if (savedInstanceState != null) {
			Log.e("extras", "not null  ");
			return;
		} else {

            //有用户名时进入登录页，否则进入注册页
			String userName = SharedPreferencesUtil.getSetting(this, "username");
			if (userName == null || userName.length() == 0){
				identity = "edit_registrationHome";
			}
		}

		try {
			if (!Utils.isEmptyStr(identity)) {

				// The identity maps to a fragment class, which must have a public no-argument
				// constructor for newInstance.
				Class cl = HCViewFactory.getClassFromIdentity(identity);

				HCBaseFragment fragment = (HCBaseFragment) cl.newInstance();
				Bundle bundle = new Bundle();
				bundle.putString("identity", identity);
				fragment.setArguments(bundle);
				// The identity is also the fragment tag, which is how HCBaseActivity finds it by
				// findFragmentByTag when a result names it.
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.fragment_container, fragment, identity)
						.commit();

                //初次加载统一判断一下GPS
				LocationUtil locationUtil = new LocationUtil(getApplicationContext());
				locationUtil.registerGPS();
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

	}

}
