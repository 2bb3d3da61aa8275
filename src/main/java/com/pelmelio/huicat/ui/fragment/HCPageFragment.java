/*
 * Hosts a ViewPager of child fragments listed under "pageViews". onCreateView handles the
 * arguments the same way the detail screen does and then runs initView, which loads the
 * description and calls setup. setup sets the background, installs a FragmentAdapter on the child
 * fragment manager and moves to currentPageIndex when given. Responses run setup again and clear
 * the refresh flag, and a "title" activity message sets the title.
 */
package com.pelmelio.huicat.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelmelio.huicat.R;
import com.pelmelio.huicat.ui.adapter.FragmentAdapter;
import com.pelmelio.huicat.ui.factory.HCViewFactory;
import com.pelmelio.huicat.utils.ColorUtil;
import com.pelmelio.huicat.utils.Utils;

import java.util.List;
import java.util.Map;

public class HCPageFragment extends HCBaseFragment {
    private Context mContext;
    private PagerAdapter pagerAdapter;
    private ViewPager pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        convertView = inflater.inflate(R.layout.f_page, null);
        dataUrl = null;
        Bundle arguments = getArguments();
        if (arguments != null && arguments.get("identity") != null) {
            identity = arguments.get("identity").toString();
            if (arguments.get("dataUrl") != null && !Utils.isEmptyStr(arguments.get("dataUrl").toString())) {
                dataUrl = arguments.get("dataUrl").toString();
            }
            // Only presence is tested, so any subView value marks this as a sub view.
            if (arguments.get("subView") != null) {
                isSubView = true;
            }
            Log.e("HCPageFragment", "identity=" + identity + "  dataurl=" + dataUrl);
            initView();
            updateWithDictionary(mViewDic);
        } else {
            Log.e("HCPageFragment", "empty identity");
            ((ViewGroup) convertView).removeAllViews();
        }
        return convertView;
    }

    private void initView() {
        mContext = getActivity();
        factory = new HCViewFactory(getContext(), this);
        initPublicViews();
        // Runs before setup reads mViewDic, after the pager lookup needs convertView.
        loadLocalJsonView();//Loading local JSON
        pager = (ViewPager) convertView
                .findViewById(R.id.pageview_pager);
        setup(mViewDic);
    }

    private void setup(Map<String, Object> mViewDic) {
        if (mViewDic != null && mViewDic.size() != 0) {
            if (mViewDic.get("backgroundColor") != null)
                convertView.setBackgroundColor(ColorUtil.getInstance().parseColor(mViewDic.get("backgroundColor").toString()));
            if (mViewDic.get("pageViews") != null) {
                List<Object> pageViews = (List<Object>) mViewDic.get("pageViews");

                // Keeps one page on each side of the current one alive.
                pager.setOffscreenPageLimit(1);
                // Each call that has pageViews installs a new adapter, rebuilding every page.
                pager.setAdapter(new FragmentAdapter(getChildFragmentManager(),
                        pageViews));

                if (mViewDic.get("currentPageIndex") != null) {
                    // The value is trimmed before parsing, and non-numeric text throws
                    // NumberFormatException.
                    int currentPageIndex = Integer.parseInt(mViewDic.get("currentPageIndex").toString().trim());
                    pager.setCurrentItem(currentPageIndex);
                }

            }
        }
    }

    @Override
    public void handleGetResponse(Map<String, Object> data) {
        super.handleGetResponse(data);
        setup(data);
        // Cleared on every response, unlike the detail screen, which clears it only when it has a
        // display view.
        needRefreshData = false;
    }

    @Override
    public void handleActivityMessage(Map<String, Object> msg) {
        super.handleActivityMessage(msg);
        if (msg.get("title") != null)
            setTitle(msg.get("title").toString());
    }
}
