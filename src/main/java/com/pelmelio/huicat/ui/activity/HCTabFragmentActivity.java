/*
 * Main screen holding a bottom bar of five tabs, each built on a FragmentTabHost. Each tab gets a
 * title from a string array, a fixed icon, a fragment class and an identity passed in that
 * fragment's arguments. Tab fragments attach through HCBaseActivity, so they receive its relayed
 * messages. The Back key must be pressed twice within two seconds to leave.
 */
package com.pelmelio.huicat.ui.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmelio.huicat.R;
import com.pelmelio.huicat.ui.fragment.HCDetailFragment;
import com.pelmelio.huicat.ui.fragment.HCSearchFragment;
import com.pelmelio.huicat.ui.fragment.HCTableFragment;
import com.pelmelio.huicat.ui.fragment.HCTablesFragment;

/**
 * Explain: <使用FragmentTabHost的底部Tab主页面>
 */
public class HCTabFragmentActivity extends HCBaseActivity {

	private final String ADD_TAG = "tab";
	// view:
    private FragmentTabHost tabbar;
	private FragmentManager fragmentManager;

    private long lastBackTime = 0;
    private long currentBackTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.fragmentManager = getSupportFragmentManager();
		setContentView(R.layout.main);
		//view
		initView();
		createTabbar();
	}

	private void initView(){
		tabbar = (FragmentTabHost) findViewById(R.id.main_tab);
	}

	private void createTabbar(){
		tabbar.setup(this, getSupportFragmentManager(), R.id.main_view);
		// Titles come from resources while icons, classes and identities hold five entries each,
		// so the array needs at most five titles.
		String[] tabtitles = getResources().getStringArray(R.array.bottom_tabbar_menu);
		int[] icons = {R.drawable.tab_home, R.drawable.tab_project, R.drawable.tab_resume,
                R.drawable.tab_message, R.drawable.tab_me};
        Class[] classes = {HCDetailFragment.class, HCTableFragment.class, HCSearchFragment.class,
                HCDetailFragment.class, HCTablesFragment.class};

		String[] identities = {"detail_dashboard", "table_projectManagement",
                "search_home", "detail_constructionPage", "tables_meHome"};
		// Created anew for each tab with an identity; any tab past the identities list would reuse
		// the last tab's bundle.
		Bundle bundle = null;
		for (int i = 0; i < tabtitles.length; i++) {
			if (i < identities.length) {
				bundle = new Bundle();
				bundle.putString("identity", identities[i]);
			}
            tabbar.addTab(tabbar.newTabSpec(tabtitles[i]).setIndicator(createTabpart(tabtitles[i], icons[i])),
                    classes[i], bundle == null ? null: bundle);
		}
	}

	public void backToFirst() {
		tabbar.setCurrentTab(0);
	}

	/**
	 * Inflates with no parent because the tab host places the view itself.
	 */
	private View createTabpart(String title, int iconid) {
		View view = getLayoutInflater().inflate(R.layout.a_tab_part, null);
		TextView tabtitle = (TextView) view.findViewById(R.id.tab_name);
		ImageView tabicon = (ImageView) view.findViewById(R.id.tab_icon);
		tabtitle.setText(title);
		tabicon.setBackgroundDrawable(getResources().getDrawable(iconid));
		return view;
	}

	public View getBottomLayout() {
		return tabbar;
	}

    @Override
    public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
    }

    //捕获返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {//捕获返回按钮按下事件
            currentBackTime = System.currentTimeMillis();
            // The first press only warns and records its time; a second within 2000 ms finishes.
            // For example, presses at 10000 and 11500 ms differ by 1500, so the second one closes
            // the screen, while with lastBackTime still 0 the first press always warns.
            if ((currentBackTime - lastBackTime) > 2000) {
                Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_SHORT).show();
                lastBackTime = currentBackTime;
            } else {
				finish();
            }
            // Returning true consumes the key, so the default Back handling never runs here.
            return true;//不再delegate做其他处理
        }
        return super.onKeyDown(keyCode, event);
    }
}
