/*
 * Builds a screen from map-based view descriptions and shows it inside a fragment. onCreateView
 * reads the identity, dataUrl and subView arguments. initView then prepares the factory and
 * layouts and calls setup, which applies the title, the background, an optional header and the
 * description's elements to contentLayout. When the first header button carries a displayView
 * description, a FrameLayout is added, and a button that becomes checked fills it with a child
 * fragment through the child fragment manager taken in onCreate. handleGetResponse passes a
 * response to a child fragment when one is tagged with the response's identity, and otherwise runs
 * setup again on it. Clicks on views tagged downShow or upHide expand or collapse a view with
 * animations.
 */
package com.pelmelio.huicat.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.pelmelio.huicat.Global.Global;
import com.pelmelio.huicat.R;
import com.pelmelio.huicat.ui.factory.HCViewFactory;
import com.pelmelio.huicat.ui.view.HCButton;
import com.pelmelio.huicat.utils.ColorUtil;
import com.pelmelio.huicat.utils.DensityUtil;
import com.pelmelio.huicat.utils.Utils;

import java.util.List;
import java.util.Map;

public class HCDetailFragment extends HCBaseFragment {

    protected RelativeLayout contentLayout;
    private ScrollView mScrollView;
    protected Context mContext;
    /**
     * Last expand/collapse action: -1 before any click, 1 after a downShow, 2 after an upHide;
     * onClick skips an action that matches it.
     */
    private int currentViewState = -1;
    private FrameLayout displayView;
    /**
     * Set in onCreate, which the fragment lifecycle runs before onCreateView, so it is ready for
     * the listener and for handleGetResponse.
     */
    private volatile FragmentManager manager;
    /**
     * Handed only to the factory that setup builds when the description has a headerView, so only
     * header buttons fire it; unchecking does nothing.
     */
    private HCButton.OnCheckedChangeListener displayBtnCheckedChangeListener = new HCButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(HCButton buttonView, boolean isChecked) {
            if (isChecked && getActivity() != null) {
                // The button's description map is stored under the "displayView".hashCode() tag
                // key.
                Map<String, Object> displayViewData = (Map<String, Object>) buttonView.getTag("displayView".hashCode());
                if (displayView != null) {
                    String identity = null, dataUrl = null;

                    if (displayViewData.get("identity") != null) {
                        identity = displayViewData.get("identity").toString().trim();
                    }
                    if (displayViewData.get("dataUrl") != null) {
                        dataUrl = displayViewData.get("dataUrl").toString().trim();
                    }
                    // A null or empty identity leaves the display view's current content in place.
                    if (!Utils.isEmptyStr(identity)) {
                        HCBaseFragment fragment = null;
                        try {
                            // The identity is resolved to a class by HCViewFactory, and
                            // newInstance needs a public no-arg constructor; on these exceptions
                            // the trace is printed and nothing is replaced.
                            Class viewClass = HCViewFactory.getClassFromIdentity(identity);
                            fragment = (HCBaseFragment) viewClass.newInstance();
                            Bundle args = new Bundle();
                            args.putString("identity", identity);
                            args.putString("dataUrl", dataUrl);
                            // The child is marked as a sub view with its top layout off, and the
                            // identity is used as its tag so handleGetResponse can find it again.
                            args.putBoolean("subView", true);
                            args.putBoolean("isTopLayoutEnable", false);
                            fragment.setArguments(args);
                            // commitAllowingStateLoss lets the swap go through even after the
                            // state has been saved, at the cost of it being dropped on restore.
                            manager.beginTransaction().replace(displayView.getId(), fragment, identity)
                                    .commitAllowingStateLoss();
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        } catch (java.lang.InstantiationException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        convertView = inflater.inflate(R.layout.f_home, null);
        // Reset before reading the arguments, so a blank or absent dataUrl leaves it null rather
        // than keeping an earlier value.
        dataUrl = null;
        Bundle arguments = getArguments();
        // Without an identity, no screen is built and the inflated root is returned empty.
        if (arguments != null && arguments.get("identity") != null) {
            identity = arguments.get("identity").toString();
            if (arguments.get("dataUrl") != null && !Utils.isEmptyStr(arguments.get("dataUrl").toString())) {
                dataUrl = arguments.get("dataUrl").toString();
            }
            // Only the key's presence is tested, so even a false subView argument marks this as a
            // sub view.
            if (arguments.get("subView") != null) {
                isSubView = true;
            }
            initView(convertView);
            updateWithDictionary(mViewDic);
            Log.e("HCDetailFragment", "identity=" + identity + "  dataurl=" + dataUrl);
        } else {
            Log.e("HCDetailFragment", "empty identity");
            ((ViewGroup) convertView).removeAllViews();
        }
        return convertView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Order matters: the factory exists before initPublicViews and loadLocalJsonView, and both
     * views are looked up before setup uses them.
     */
    protected void initView(View convertView) {
        mContext = getActivity();
        factory = new HCViewFactory(mContext, this);
        factory.setEditTextRightBtnListener(this);
        initPublicViews();
        loadLocalJsonView();
        contentLayout = (RelativeLayout) convertView.findViewById(R.id.home_content_layout);
        mScrollView = (ScrollView) convertView.findViewById(R.id.home_scrollview);

        contentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false after hiding the keyboard leaves the touch free for other
                // handlers.
                Global.closeIME(contentLayout.getWindowToken());
                return false;
            }
        });
        setup(mViewDic);
    }

    /**
     * A null or empty map does nothing; it is called with mViewDic from initView and again with
     * each response map.
     */
    protected void setup(Map<String, Object> mViewDic) {
        if (mViewDic != null && mViewDic.size() != 0) {
            if (mViewDic.get("title") != null) {
                this.setTitle(mViewDic.get("title").toString());
            }

            if (mViewDic.get("backgroundColor") != null) {
                mScrollView.setBackgroundColor(ColorUtil.getInstance().parseColor(mViewDic.get("backgroundColor").toString()));
            }
            if (mViewDic.containsKey("headerView")) {
                // With a header, a new factory carrying the check listener and a new contentLayout
                // replace the old ones, so all later elements go into the added layout. The
                // LayoutParams cast needs convertView to be a RelativeLayout.
                factory = new HCViewFactory(mContext, this, displayBtnCheckedChangeListener);
                contentLayout = new RelativeLayout(mContext);
                ((ViewGroup) convertView).addView(contentLayout);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                params.addRule(RelativeLayout.BELOW, R.id.top_layout);
                contentLayout.setLayoutParams(params);

                Map<String, Object> headerViewData = (Map<String, Object>) mViewDic.get("headerView");
                RelativeLayout headerLayout = new RelativeLayout(getContext());
                contentLayout.addView(headerLayout);
                factory.updateWithDictionary(headerLayout, headerViewData);
                // The display view is looked for in the header map first, and in its nested "view"
                // map only when the first try added nothing.
                if (!createDisplayView(headerViewData) && headerViewData.containsKey("view")) {
                    headerViewData = (Map<String, Object>) headerViewData.get("view");
                    createDisplayView(headerViewData);
                }
            }
            /*Set UI elements for the view*/
            factory.updateWithDictionary(contentLayout, mViewDic);
            // The elements are built first, so dealWithBelowViews can find them.
            factory.dealWithBelowViews(contentLayout);
        }

    }

    /**
     * Returns true only when it added a FrameLayout. Only the first entry of "buttons" is checked,
     * and each success adds a new frame that takes over the displayView field.
     */
    private boolean createDisplayView(Map<String, Object> headerViewData) {
        boolean created = false;
        if (headerViewData.containsKey("buttons")) {
            List<Object> btns = (List<Object>) headerViewData.get("buttons");
            if (btns != null && btns.size() != 0) {
                Map<String, Object> firstButtonData = (Map<String, Object>) btns.get(0);
                if (firstButtonData.get("displayView") != null) {
                    displayView = new FrameLayout(mContext);
                    contentLayout.addView(displayView);
                    factory.updateWithDictionary(displayView, (Map) firstButtonData.get("displayView"));
                    created = true;
                }
            }
        }
        return created;
    }

    private void createView(Map<String, Object> viewData, HCButton btn) {
        factory.updateWithDictionary(btn, viewData);
        btn.setFocusable(true);
        btn.setClickable(true);
        btn.setCheckedAble(false);
        // The one-argument tag is what findViewWithTag matches, so doDownShow can find this button
        // by its identity.
        btn.setTag(viewData.get("identity"));
    }

    @Override
    public void handleGetResponse(Map<String, Object> data) {
        // Keeps the content at least as tall as the scroll view's viewport.
        contentLayout.setMinimumHeight(mScrollView.getHeight());

        // For example, with this screen's identity "home", a response whose identity is "orders"
        // goes to the child fragment tagged "orders" and stops here. With no such child it falls
        // through to this screen's own handling.
        if (data.get("identity") != null && !data.get("identity").equals(identity) && displayView != null) {
            String subIdentity = data.get("identity").toString();
            HCBaseFragment subFragment = (HCBaseFragment) manager.findFragmentByTag(subIdentity);
            if (subFragment != null) {
                subFragment.handleGetResponse(data);
                return;
            }
        }
        super.handleGetResponse(data);
        setup(data);
        // The refresh flag is cleared only for screens that have a display view.
        if (displayView != null)
            needRefreshData = false;
    }

    @Override
    public void onClick(View v) {
        // Views that carry a displayView description are left to the check listener. A downShow
        // tag wins over upHide, and repeating the last action, such as two downShow clicks in a
        // row, does nothing.
        if (v.getTag("displayView".hashCode()) == null) {
            if (v.getTag("downShow".hashCode()) != null) {
                if (currentViewState != 1) {
                    doDownShow(v.getTag("downShow".hashCode()).toString(), 2);
                    currentViewState = 1;
                }
            } else if (v.getTag("upHide".hashCode()) != null) {
                if (currentViewState != 2) {
                    doDownShow(v.getTag("upHide".hashCode()).toString(), 1);
                    currentViewState = 2;
                }
            } else
                super.onClick(v);
        }
    }

    /**
     * type 2 expands and type 1 collapses the view tagged with identity. Its "belowView" tag must
     * be a map with identity and expandHeight, which goes through DensityUtil.getPx. Without those
     * keys the scale animation still runs, but nothing below it moves.
     */
    private void doDownShow(final String identity, final int type) {

        final View mainView = convertView.findViewWithTag(identity);
        if (mainView == null) return;

        Object belowView = mainView.getTag("belowView".hashCode());
        if (belowView == null) return;
        if (!(belowView instanceof Map)) return;
        Map<String, Object> belowViewData = (Map<String, Object>) belowView;
        if (belowViewData.get("identity") != null && belowViewData.get("expandHeight") != null) {
            final String belowViewIdentity = belowViewData.get("identity").toString();
            // Integer.parseInt throws NumberFormatException when expandHeight is not a whole
            // number.
            final int yDelta = Integer.parseInt(belowViewData.get("expandHeight").toString());

            int height = contentLayout.getMeasuredHeight();
            ViewGroup.LayoutParams contentParams = contentLayout.getLayoutParams();
            if (type == 1) {
                // For example, a measured height of 1200 px and an expandHeight whose getPx value
                // is 150 gives 1050 on collapse and 1350 on expand.
                contentParams.height = height - DensityUtil.getPx(yDelta);
            } else {
                contentParams.height = height + DensityUtil.getPx(yDelta);
            }
            contentLayout.setLayoutParams(contentParams);

            loadBelowViewAnimation(type, belowViewIdentity, yDelta);
        }

        Animation animation;
        // With the default pivot at the top edge, collapsing shrinks the height toward the top.
        // Expanding makes the view visible first so its growth from zero can be seen.
        if (type == 1)
            animation = new ScaleAnimation(1, 1, 1, 0);
        else {
            animation = new ScaleAnimation(1, 1, 0, 1);
            mainView.setVisibility(View.VISIBLE);
        }
        animation.setDuration(300);
        // Without fill-after the view springs back to full scale, so a collapse has to hide it
        // with GONE when the animation ends.
        animation.setFillAfter(false);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (type == 1)
                    mainView.setVisibility(View.GONE);
            }

        });
        mainView.startAnimation(animation);
    }


    private void loadBelowViewAnimation(final int type, String identity, final int toYDelta) {
        final View belowView = convertView.findViewWithTag(identity);
        if (belowView == null) return;
        final int yDeltaPx = DensityUtil.getPx(toYDelta);
        // The move counts from where the view stands now; its top margin does not follow the moves.
        final int fromTop = belowView.getTop();
        Animation animation = null;
        if (type == 1)
            animation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -yDeltaPx);
        else
            animation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, yDeltaPx);
        // Without fill-after the view would jump back after the translation, which is why
        // onAnimationEnd places it with layout().
        animation.setFillAfter(false);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The cast needs belowView's parent to be a RelativeLayout; left and right come
                // from the left margin and the measured width.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) belowView.getLayoutParams();
                int left = layoutParams.leftMargin;
                int top = 0;
                int bottom = 0;
                if (type == 1) {
                    // Collapsing moves it up by yDeltaPx; the bottom keeps the measured height.
                    top = fromTop - yDeltaPx;
                    bottom = fromTop - yDeltaPx
                            + belowView.getMeasuredHeight();
                } else {
                    top = fromTop + yDeltaPx;
                    bottom = fromTop + yDeltaPx
                            + belowView.getMeasuredHeight();
                }
                int right = layoutParams.leftMargin
                        + belowView.getMeasuredWidth();
                // Move the view to where the translation ended
                belowView.layout(left, top, right, bottom);
                belowView.postInvalidate();
            }
        });
        belowView.startAnimation(animation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = getChildFragmentManager();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Redraws the existing view tree on return, without rebuilding it.
        if (convertView != null) {
            convertView.invalidate();
        }
    }
}
