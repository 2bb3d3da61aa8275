/*
 * Builds Android view trees from nested string-keyed maps and binds later data maps onto them by
 * tag. The updateWithDictionary overloads form a chain: typed overloads call broader ones
 * (HCButton to RelativeLayout to View), and container overloads create a child view for each known
 * key such as "buttons", "labels" or "textField" and recurse into it. Per-view settings live in
 * keyed tags whose key is the hashCode of the option name, and setAction gathers navigation
 * options into one map per view. Input fields collect in mKeyDic for getKeyDic, below-view links
 * collect in mBelowViewDic for dealWithBelowViews, and setData fills an already built tree.
 * Children are added to their parent before they are configured, because configuring them edits
 * their layout params.
 */
package com.pelmelio.huicat.ui.factory;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmelio.huicat.R;
import com.pelmelio.huicat.ui.view.HCButton;
import com.pelmelio.huicat.ui.view.HCEditText;
import com.pelmelio.huicat.ui.view.HCFloatView;
import com.pelmelio.huicat.ui.view.HCImageView;
import com.pelmelio.huicat.ui.view.HCInputView;
import com.pelmelio.huicat.ui.view.HCPTRLDListView;
import com.pelmelio.huicat.ui.view.HCRadioGroup;
import com.pelmelio.huicat.ui.view.HCRatingBar;
import com.pelmelio.huicat.ui.view.HCSearchBar;
import com.pelmelio.huicat.ui.view.HCSelectorButton;
import com.pelmelio.huicat.ui.view.HCSelectorHeaderView;
import com.pelmelio.huicat.ui.view.HCSwitchButton;
import com.pelmelio.huicat.ui.view.HCTimerButton;
import com.pelmelio.huicat.ui.view.HCWebView;
import com.pelmelio.huicat.utils.ColorUtil;
import com.pelmelio.huicat.utils.DensityUtil;
import com.pelmelio.huicat.utils.Html;
import com.pelmelio.huicat.utils.ImageLoader;
import com.pelmelio.huicat.utils.SharedPreferencesUtil;
import com.pelmelio.huicat.utils.Utils;
import com.alibaba.fastjson.JSONArray;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import pl.droidsonroids.gif.GifImageView;

/**
 *
 *
 * This class is used to do all the UI layout setting.
 *
 */
 public class HCViewFactory {

    /**
     * Identity to the TextView or HCEditText that doTextField and doTextView registered under it;
     * getKeyDic reads the current text of each entry to build its result.
     */
    protected Map<String, TextView> mKeyDic;
    /**
     * Handed to every HCRadioGroup that doButtons creates; getKeyDic merges it in last, so its
     * entries replace text-field values that have the same key.
     */
    private Map<String, String> mButtonKeyDic;
    /**
     * Used to construct every child view and to resolve drawable names in the app's own package.
     */
    private Context mContext;
    /**
     * Static field, but each constructor assigns it again from ColorUtil.getInstance(); every
     * colour string in the maps is parsed through it.
     */
    private static ColorUtil colorUtil;
    /**
     * Click target for buttons, search bars, time pickers and IME actions. Buttons and time
     * pickers receive the listener object present when they are configured, while timer buttons
     * and the IME callbacks read this field when the event fires.
     */
    private View.OnClickListener onclickListener;
    /**
     * Attached only to buttons whose checkedAble flag is true once their map has been applied.
     */
    private HCButton.OnCheckedChangeListener  myBtnListener;
    /**
     * Filled by the View overload when a map has both belowView and identity: upper view identity
     * to the tag, or view map, of the view that goes below it; dealWithBelowViews turns these
     * pairs into BELOW rules.
     */
    private Map<String, Object> mBelowViewDic;
    /**
     * Handed to edit texts only at the moment doTextField or doTextView creates them, so it has to
     * be set before the tree is built to reach those fields.
     */
    private HCEditText.EditTextRightBtnListener editTextRightBtnListener = null;
    private static final String FRAGMENT_PACKAGE = "com.pelmelio.huicat.ui.fragment.";

    /**
     * Each factory starts with its own empty identity, below-view and button maps.
     */
    public HCViewFactory(Context context, View.OnClickListener onclickListener){
        super();
        this.mContext = context;
        this.onclickListener = onclickListener;
        colorUtil = ColorUtil.getInstance();
        this.mKeyDic = new HashMap<String, TextView>();
        this.mBelowViewDic =  new HashMap<String, Object>();
        this.mButtonKeyDic = new HashMap<String, String>();
    }

    /**
     * Chains to the two-argument constructor first, so the maps and the colour helper exist before
     * the checked-change listener is stored.
     */
    public HCViewFactory(Context context, View.OnClickListener onclickListener, HCButton.OnCheckedChangeListener  myBtnListener) {
        this(context, onclickListener);
        this.myBtnListener = myBtnListener;
    }

    public void setEditTextRightBtnListener(HCEditText.EditTextRightBtnListener listener) {
        editTextRightBtnListener = listener;
    }

    /**
     * Views configured after this call get the new listener, and so do callbacks that read the
     * field when they fire; buttons configured earlier keep the listener they were given.
     */
    public void setOnclickListener(View.OnClickListener onclickListener) {
        this.onclickListener = onclickListener;
    }

    /**
     * Picks the overload for the view's exact runtime class; getClass() with == means a subclass
     * does not match its parent's branch, so an HCTimerButton reaches its own branch instead of
     * the HCButton one. A class with no branch is left unchanged, and each cast makes the compiler
     * choose the typed overload instead of the View one.
     */
    private void viewFactorySwitcher(View targetView, Map<String, Object> dic){
        Class clazz = targetView.getClass();
        if (clazz == HCSearchBar.class) {
            this.updateWithDictionary((HCSearchBar)targetView, dic);
        }else if(clazz == HCSelectorButton.class) {
            this.updateWithDictionary((HCSelectorButton)targetView, dic);
        }else if(clazz == HCFloatView.class) {
            this.updateWithDictionary((HCFloatView)targetView, dic);
        } else if (clazz == HCButton.class) {
            this.updateWithDictionary((HCButton) targetView, dic);
        } else if (clazz == HCEditText.class) {
            this.updateWithDictionary((HCEditText) targetView, dic);
        } else if (clazz == TextView.class) {
            this.updateWithDictionary((TextView) targetView, dic);
        } else if(clazz == HCPTRLDListView.class) {
            this.updateWithDictionary((HCPTRLDListView) targetView, dic);
        } else if(clazz == ImageView.class) {
            this.updateWithDictionary((ImageView) targetView, dic);
        }  else if(clazz == HCImageView.class) {
            this.updateWithDictionary((HCImageView) targetView, dic);
        }else if (clazz == RelativeLayout.class) {
            this.updateWithDictionary((RelativeLayout) targetView, dic);
        } else if (clazz == HCRatingBar.class) {
            this.updateWithDictionary((HCRatingBar) targetView, dic);
        } else {
            // These three checks are separate ifs, but a class can equal only one of them, so at
            // most one runs.
            if (clazz == HCTimerButton.class) {
                this
                        .updateWithDictionary((HCTimerButton) targetView, dic);
            }
            if (clazz == HCWebView.class) {
                this.updateWithDictionary((HCWebView) targetView, dic);
            }
            if (clazz == HCSelectorHeaderView.class) {
                this.updateWithDictionary((HCSelectorHeaderView) targetView, dic);
            }
        }
    }

    /**
     * Maps a screen identity to its fragment class by prefix. The class is loaded by name from the
     * package held in FRAGMENT_PACKAGE.
     */
    public static Class getClassFromIdentity(String identity) throws ClassNotFoundException{
        // Prefixes are tested in the order shown; for example "tables_orders" fails
        // startsWith("table_") because its sixth character is 's', so it reaches the
        // HCTablesFragment branch. An identity with no known prefix throws ClassNotFoundException,
        // as does any name Class.forName cannot load.
        Class c;

        if (identity.startsWith("table_")) {
            c = Class.forName(FRAGMENT_PACKAGE + "HCTableFragment");
        } else if (identity.startsWith("detail_")) {
            c = Class.forName(FRAGMENT_PACKAGE + "HCDetailFragment");
        } else if (identity.startsWith("tables_")) {
            c = Class.forName(FRAGMENT_PACKAGE + "HCTablesFragment");
        } else if(identity.startsWith("chat_")){
            c = Class.forName(FRAGMENT_PACKAGE+ "HCChatFragment");
        }else if(identity.startsWith("sectionSelector_")){
            c = Class.forName(FRAGMENT_PACKAGE+ "HCSelectionSelectorFragment");
        }else if (identity.startsWith("tableSelector_")) {
            c = Class.forName(FRAGMENT_PACKAGE + "HCTableSelectorFragment");
        } else if (identity.startsWith("edit_")) {
            c = Class.forName(FRAGMENT_PACKAGE + "HCEditFragment");
        } else if(identity.startsWith("page_")){
            c = Class.forName(FRAGMENT_PACKAGE+ "HCPageFragment");
        }else if(identity.startsWith("search_")){
            c = Class.forName(FRAGMENT_PACKAGE+ "HCSearchFragment");
        }else if(identity.startsWith("list_")){
            c = Class.forName(FRAGMENT_PACKAGE+ "HCListViewFragment");
        }else if(identity.startsWith("options_")){
            c = Class.forName(FRAGMENT_PACKAGE+ "OptionsFragment");
        }else{
            throw new ClassNotFoundException("Class Not Found: "
                    +identity);
        }
        return c;
    }

    /**
     * Call this after the whole tree exists, because both views of a pair must be found by tag
     * under view. For each recorded pair, the upper view gets an id from identity.hashCode() so
     * that the lower view's RelativeLayout params can reference it in a BELOW rule. The lower
     * view's top margin is set to zero. Pairs with either view missing are skipped, and the result
     * is true when at least one pair was linked.
     */
    public boolean dealWithBelowViews(View view) {
        boolean hasBelowViews = false;
        for (String identity :mBelowViewDic.keySet()) {
            View subView  = view.findViewWithTag(identity);
            View belowView = null;
            Object obj = mBelowViewDic.get(identity);
            if (obj instanceof String) {
                belowView = view.findViewWithTag(obj);
            } else if (obj instanceof Map) {
                belowView = view.findViewWithTag(((Map) obj).get("identity"));
            }
            if (subView != null && belowView != null) {
                subView.setId(identity.hashCode());
                // The cast requires the lower view to sit in a RelativeLayout; any other layout
                // params throw ClassCastException here.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) belowView.getLayoutParams();
                params.addRule(RelativeLayout.BELOW, subView.getId());
                params.setMargins(params.leftMargin, 0,  params.rightMargin, params.bottomMargin);
                belowView.setLayoutParams(params);
                hasBelowViews = true;
            }
        }
        return hasBelowViews;
    }

    /**
     * The base step that every typed overload funnels into. Steps run in this order: alignment
     * rules, tags, enabled state, minimum width, visibility, margins, background, explicit size
     * and then the action map. Later steps can override earlier ones; for example, a
     * backgroundImage or backgroundUrl replaces a colour background built just before it. The
     * width and height step needs layout params, so the view must already have been added to a
     * parent.
     */
    public void updateWithDictionary(View view, Map<String, Object> dic){
        setGravity(view, dic);
        boolean hasSetting = false;

        Set<String> key = dic.keySet();
        // The plain tag is what findViewWithTag, dealWithBelowViews, setData and getKeyDic search
        // by; a second copy is kept under "identity".hashCode().
        if (key.contains("identity")) {
            String identity = dic.get("identity").toString();
            view.setTag(identity);
            view.setTag("identity".hashCode(), identity);
        }

        // The flag is inverted: "true" disables the view, and any other string, per
        // Boolean.parseBoolean, leaves it enabled.
        if (key.contains("disable")) {
            view.setEnabled(!Boolean.parseBoolean(dic.get("disable").toString()));
        }
        if (key.contains("minWidth")) {
            view.setMinimumWidth(getPxValue(dic.get("minWidth")));
        }

        // A belowView pair is recorded only when the map also names this view, because
        // mBelowViewDic is keyed by identity.
        if (key.contains("belowView") && key.contains("identity")) {
            Object belowView = dic.get("belowView");
            view.setTag("belowView".hashCode(), belowView);
            mBelowViewDic.put(dic.get("identity").toString(), belowView);
        }

        if (key.contains("downShow")) {
            view.setTag("downShow".hashCode(), dic.get("downShow"));
        }

        if (key.contains("upHide")) {
            view.setTag("upHide".hashCode(), dic.get("upHide"));
        }


        // Only a non-empty postUrl is tagged; setAction copies it into the action map under the
        // same condition.
        if (key.contains("postUrl")) {
            Object postUrl = dic.get("postUrl");
            if (postUrl != null && !Utils.isEmptyStr(postUrl.toString())) {
                view.setTag("postUrl".hashCode(), postUrl.toString());
            }
        }

        if (key.contains("showHideKeyboard")) {
            String showHideKeyboard = dic.get("showHideKeyboard").toString();
            view.setTag("showHideKeyboard".hashCode(), showHideKeyboard );
        }

        // Reads a hidden flag stored earlier under "hidden".hashCode(): "true" makes the view
        // GONE, and anything else makes it VISIBLE. A hidden key in the current map, handled next,
        // runs afterwards and so takes precedence.
        if (view.getTag("hidden".hashCode()) != null) {
            boolean isVisible = !Boolean
                    .valueOf(view.getTag("hidden".hashCode()).toString());
            if (isVisible) {
                view.setVisibility(view.VISIBLE);
            } else {
                view.setVisibility(view.GONE);
            }
        }

        // new Boolean(String) is true only for "true" in any letter case, so "1" or "yes" leave
        // the view visible; for example, " TRUE " trims to "TRUE", which gives GONE.
        if (key.contains("hidden")) {
            boolean isHidden = new Boolean(dic.get("hidden").toString()
                    .trim());
            if (isHidden) {
                view.setVisibility(view.GONE);
            } else {
                view.setVisibility(view.VISIBLE);
            }
        }

        // Applies left, top, right and bottom as margins before the background and size steps.
        if (hasSetting == false) {
            setViewPadding(view, dic);
        }

        // A background is rebuilt only when backgroundColor or borderColor is present; borderWidth
        // or borderRadius alone changes nothing. A missing fill colour stays 0, which is fully
        // transparent, and missing border values keep the -1 sentinel.
        if (key.contains("backgroundColor") || key.contains("borderColor")) {

            int backgroundColor = 0;
            int borderColor = -1;
            int borderWidth = -1;
            int borderRadius = -1;

            if (key.contains("backgroundColor")) {
                backgroundColor = colorUtil.parseColor(dic.get("backgroundColor")
                        .toString());
            }


            // borderWidth must be an integer string; createGradientDrawable converts it to pixels
            // later.
            if (dic.containsKey("borderWidth")) {
                borderWidth =  Integer.parseInt(dic.get("borderWidth").toString());
            }

            if (dic.containsKey("borderColor")) {
                // borderColor is cast to String, unlike backgroundColor which goes through
                // toString, so a non-string value throws ClassCastException.
                borderColor = colorUtil.parseColor((String)dic.get("borderColor"));
            }

            if (view.getTag("borderRadius".hashCode()) != null) {
                // This tag holds the doubled pixel value written below, so it is parsed
                // as-is and not converted again.
                borderRadius =  Integer.parseInt(view.getTag("borderRadius".hashCode()).toString());
            }
            if (dic.containsKey("borderRadius")) {
                // The radius is stored on the view as pixels times two. It is reused (above)
                // when a later update has a background or border but no borderRadius key, so the
                // view keeps its rounded corners.
                borderRadius = getPxValue(dic.get("borderRadius").toString())*2;
                view.setTag("borderRadius".hashCode(),borderRadius);
            }



            // With selectedBackgroundColor, a StateListDrawable shows the second fill while the
            // view is selected or pressed and the normal fill otherwise; both share the same
            // border and radius.
            if (key.contains("selectedBackgroundColor")) {
                view.setBackgroundDrawable(createSelector(createGradientDrawable(backgroundColor,  borderColor, borderWidth, borderRadius),
                        createGradientDrawable(colorUtil.parseColor(dic.get(
                                "selectedBackgroundColor").toString()), borderColor, borderWidth, borderRadius)));
            } else {
                view.setBackgroundDrawable(createGradientDrawable(backgroundColor,  borderColor, borderWidth, borderRadius));
            }


        }

        // Names resolve to drawables by lower-cased name. With selectedImage, a two-state drawable
        // is built; otherwise setBackgroundDrawable runs, which also accepts an http or https URL.
        if (key.contains("backgroundImage")) {
            if (key.contains("selectedImage")) {
                view.setBackgroundDrawable(createSelectorByImg(
                        getResource(	dic.get("backgroundImage").toString(),
                                "drawable"),
                        getResource(	dic.get("selectedImage").toString(),
                                "drawable")));
            } else {
                setBackgroundDrawable(view, dic.get("backgroundImage").toString());
            }
        }
        // backgroundUrl takes the same two branches as backgroundImage and runs after it, so when
        // both keys are given its result is the background left on the view.
        if (key.contains("backgroundUrl")) {
            if (key.contains("selectedImage")) {
                view.setBackgroundDrawable(createSelectorByImg(
                        getResource(dic.get("backgroundUrl").toString(),
                                "drawable"),
                        getResource(dic.get("selectedImage").toString(),
                                "drawable")));
            } else {
                setBackgroundDrawable(view, dic.get("backgroundUrl").toString());
            }
        }
        // A value whose text is "-1" means MATCH_PARENT; other values are integers converted with
        // getPxValue, and a key present with a null value leaves that side unchanged. For example,
        // listViewDicFilter stores MATCH_PARENT, whose toString is "-1", so list views fill their
        // parent on both axes.
        if (key.contains("width") || key.contains("height")) {
            ViewGroup.LayoutParams layoutParams = view
                    .getLayoutParams();
            if (dic.get("width") != null) {
                if (dic.get("width").toString().equals("-1")) {
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                } else {
                    layoutParams.width = getPxValue(dic.get("width").toString());
                }
            }
            if (dic.get("height") != null) {
                if (dic.get("height").toString().equals("-1")) {
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                } else {
                    layoutParams.height = getPxValue(dic.get("height").toString());
                }
            }
            view.setLayoutParams(layoutParams);
        }


        // nextDataUrl and nextIdentity are kept as separate tags and are also copied into the
        // action map built next.
        if (key.contains("nextDataUrl")) {
            view.setTag("nextDataUrl".hashCode(), dic.get("nextDataUrl"));
        }
        if (key.contains("nextIdentity")) {
            view.setTag("nextIdentity".hashCode(), dic.get("nextIdentity"));
        }
        setAction(view, dic);

    }

    /**
     * Merges navigation options into the map stored under "action".hashCode(), reusing an existing
     * map so repeated updates add keys instead of replacing the map. Most keys are copied only
     * when non-empty, but alert is copied whatever its value. A nested "action" map is merged last
     * and wins on clashes; for example, nextIdentity "a" at top level and "b" inside action leaves
     * "b". A view whose plain tag is "search" also gets search=true.
     */
    public void setAction(View view, Map<String, Object> dic) {
        Map<String, Object> action;
        if (view.getTag("action".hashCode()) != null) {
            action = (Map<String, Object>)view.getTag("action".hashCode());
        } else {
            action = new HashMap<String, Object>();
        }
        if (dic.containsKey("nextDataUrl") && !(Utils.isEmptyStr(dic.get("nextDataUrl").toString()))) {
            action.put("nextDataUrl", dic.get("nextDataUrl"));
        }
        if (dic.containsKey("postTypeParameter") && !(Utils.isEmptyStr(dic.get("postTypeParameter").toString()))) {
            action.put("postTypeParameter", dic.get("postTypeParameter"));
        }
        if (dic.containsKey("nextForceUrl") && !Utils.isEmptyStr(dic.get("nextForceUrl").toString())) {
            action.put("nextForceUrl", dic.get("nextForceUrl"));
        }
        if (dic.containsKey("nextIdentity") && !Utils.isEmptyStr(dic.get("nextIdentity").toString())) {
            action.put("nextIdentity", dic.get("nextIdentity"));
        }
        if (dic.containsKey("alert")) {
            action.put("alert", dic.get("alert"));
        }
        if (dic.containsKey("share") && !Utils.isEmptyStr(dic.get("share").toString())) {
            action.put("share", dic.get("share"));
        }
        if (dic.containsKey("postUrl") && !Utils.isEmptyStr(dic.get("postUrl").toString())) {
            action.put("postUrl", dic.get("postUrl"));
        }
        if (dic.containsKey("action")) {
            action.putAll((Map<String, Object>)dic.get("action"));
        }
        if (view.getTag() != null && view.getTag().equals("search")) {
            action.put("search", true);
        }
        view.setTag("action".hashCode(), action);


    }

    /**
     * Runs when any side key is present, or when some value in the map equals "rightImage";
     * containsValue checks values, which normally means the identity. Each side is parsed as an
     * integer and passed through DensityUtil.getPx, and missing sides get getPx(0). Only
     * RelativeLayout and LinearLayout params are edited; other parents leave the view untouched.
     */
    private void setViewPadding(View view, Map<String, Object> dic) {
        if( dic.containsKey("left") ||  dic.containsKey("top") ||
                dic.containsKey("right")||  dic.containsKey("bottom") ||
                dic.containsValue("rightImage")){
            int left = getIntValue(dic.get("left"), 0);
            int top = getIntValue(dic.get("top"), 0);
            int right = getIntValue(dic.get("right"), 0);
            int bottom = getIntValue(dic.get("bottom"), 0);

            // For a rightImage the vertical margins are dropped, and further down the view is
            // centred vertically, so only left and right spacing remains.
            if (dic.containsKey("identity") && dic.containsValue("rightImage")) {
                top = 0;
                bottom = 0;
            }

            if(view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view
                        .getLayoutParams();
                params.setMargins(left, top, right, bottom);
                // A right or bottom margin only takes effect against the parent's edge, so the
                // matching ALIGN_PARENT rule is added; left and top need no rule because
                // RelativeLayout places children at the top left by default.
                if (dic.containsKey("right")){
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
                if(dic.containsKey("bottom")){
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }

                if (dic.containsKey("identity") && dic.containsValue("rightImage")) {
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                }

                view.setLayoutParams(params);

            } else if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view
                        .getLayoutParams();
                params.setMargins(left, top, right, bottom);

                view.setLayoutParams(params);
            }

        }
    }

    /**
     * Parses an integer, which throws NumberFormatException on other text, and passes it through
     * DensityUtil.getPx; a null value falls back to getPx(defaultValue).
     */
    private int getIntValue(Object value, int defaultValue){
        int px = 0;
        if(value != null){
            Integer initValue = Integer.parseInt(value.toString());
            px = DensityUtil.getPx(initValue);
        }else{
            px = DensityUtil.getPx(defaultValue);
        }
        return px;
    }


    /**
     * Runs the TextView overload, which includes the View step, and then adds edit-specific
     * options. secure is tested for presence only, so "false" still masks the text. A keyboard
     * value containing "number" runs afterwards and replaces the whole input type value with
     * TYPE_CLASS_NUMBER alone. The save flag is set once and is later read by doTextField and
     * getKeyDic.
     */
    public void updateWithDictionary(HCEditText view, Map<String, Object> dic){
        updateWithDictionary((TextView)view, dic);

        if (dic.get("placeholder") != null) {
            view.setHint(dic.get("placeholder").toString());
        }
        if (dic.get("secure") != null) {
            view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            view.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        if (dic.get("save") != null && view.getTag(R.id.save) == null) {
            view.setTag(R.id.save, true);
        }
        if (dic.get("rightButton") != null) {
            String rightButton = dic.get("rightButton").toString();
            if (rightButton.equals("contactAdd")) {
                view.setRightBtnType(HCEditText.RIGHTBTN_TYPE.TYPE_ADD_CONTACT);
            } else if (rightButton.equals("clear")) {
                view.setRightBtnType(HCEditText.RIGHTBTN_TYPE.TYPE_CLEAR);
            }
        }
        if (dic.containsKey("keyboard") &&
                dic.get("keyboard").toString().contains("number")) {
            view.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // Already run once through the View step; because setAction merges into the stored map,
        // running it again adds nothing new.
        setAction(view, dic);

        // Every edit text gets the Send IME action. Pressing the action key, whatever the
        // actionId, is reported as a click on the edit text through onclickListener, and returning
        // true consumes the event.
        view.setImeOptions(EditorInfo.IME_ACTION_SEND);
        view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (onclickListener != null) {
                    onclickListener.onClick(v);
                }
                return true;
            }
        });
    }

    /**
     * Every frame configured here gets the same id, R.id.replacedFrameId, before the generic View
     * handling.
     */
    public void updateWithDictionary(FrameLayout view, Map<String, Object> dic){
        view.setId(R.id.replacedFrameId);
        updateWithDictionary((View)view, dic);
    }

    /**
     * height becomes a minimum height and is removed from the caller's map before the
     * RelativeLayout step, so the header gets no fixed layout height; the map stays changed after
     * the call. maxSelected, floatButton and type are applied after the child views have been
     * built.
     */
    public void updateWithDictionary(HCSelectorHeaderView view, Map<String, Object> dic) {
        view.setId(R.id.selectorheaderview);
        if(dic!=null) {
            if (dic.containsKey("height")) {
                view.setMinimumHeight(getPxValue(dic.get("height")));
                dic.remove("height");
            }

            updateWithDictionary((RelativeLayout) view, dic);

            if (dic.containsKey("maxSelected")) {
                view.setMaxSelectedNum(Integer.parseInt(dic.get("maxSelected").toString()));
            }

            if (dic.containsKey("floatButton")) {
                view.setFloatButtonViewData((Map<String, Object>)dic.get("floatButton"));
            }

            if (dic.containsKey("type")) {
                view.setType(dic.get("type").toString());
            }
        }
    }

    /**
     * The filter first renames backgroundColor to switchBackgroundColor, so the View step does not
     * build a GradientDrawable from it; the colour is set here as a plain background instead.
     */
    public void updateWithDictionary(HCSwitchButton view, Map<String, Object> dic){
        dictionaryFilter(view, dic);
        if (dic.containsKey("switchBackgroundColor")) {
            view.setBackgroundColor(colorUtil.parseColor(dic.get("switchBackgroundColor").toString()));
        }
        updateWithDictionary((View)view, dic);

    }

    /**
     * A null or empty map changes nothing. Font padding is turned off for every label configured
     * here, and fontSize is converted to pixels and applied with COMPLEX_UNIT_PX, so Android does
     * no further scaling.
     */
    public void updateWithDictionary(TextView view, Map<String, Object> dic){

        if (dic == null || dic.size() == 0) {
            return;
        }
        updateWithDictionary((View)view, dic);
        view.setIncludeFontPadding(false);
        if (dic.get("fontSize") != null) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getPxValue(dic.get("fontSize").toString()));
        }
        if (dic.get("textColor") != null) {
            // Here the second colour shows while the view is pressed (createTextSelector1); the
            // HCButton overload uses the selected state instead.
            if (dic.containsKey("textSelectedColor")) {
                view.setTextColor(createTextSelector1(
                        colorUtil.parseColor(dic.get("textColor").toString()),
                        colorUtil.parseColor(dic.get("textSelectedColor").toString()))
                );
            } else {
                view.setTextColor(colorUtil.parseColor(dic.get("textColor").toString()));
            }
        }


        int lines = -1;
        if (dic.get("lines") != null) {

            lines = Integer.parseInt(dic.get("lines").toString().trim());
            if (lines == 0) {
                view.setSingleLine(false);
            }
            if (lines == 1) {
                view.setSingleLine(true);
            }
            if (lines > 1) {
                view.setSingleLine(false);
                view.setMaxLines(lines);
            }
        }

        if (dic.containsKey("strike")) {
            view.setPaintFlags(view.getPaintFlags()
                    | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // bold and italic are tested for presence only. Both use the monospace family, and italic
        // is applied after bold and replaces it, so a map with both keys shows italic only.
        if (dic.containsKey("bold")) {
            view.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        }

        if (dic.containsKey("italic")) {
            view.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
        }

        // htmlText is applied after text, so it wins when both are present.
        if (dic.get("text") != null) {
            view.setText(dic.get("text").toString());
        }

        if (dic.get("htmlText") != null) {
            view.setText(Html.fromHtml(dic.get("htmlText").toString()));
        }

        if ((dic.get("identity") != null && dic.get("identity").toString().equals("displayBody")
                || lines == 0) && !(view instanceof HCEditText)) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            int padding = DensityUtil.getPx(10);
            view.setPadding(padding, padding, padding, padding);
            view.setLayoutParams(params);
        }


    }

    /**
     * Only the View step runs, not the TextView one, so text-style keys such as fontSize are not
     * applied here. With searchUrl, the keyboard shows Search and its action is reported as a
     * click through onclickListener; without it, the action is Done and no callback is attached.
     */
    public void updateWithDictionary(HCSearchBar view, Map<String, Object> dic){
        if (dic == null || dic.size() == 0){
            return;
        }
        updateWithDictionary((View)view, dic);
        if (dic.containsKey("placeholder")){
            view.setHint(dic.get("placeholder").toString());
        }
        if(dic.containsKey("textColor")){
            view.setTextColor(colorUtil.parseColor(dic.get("textColor").toString()));
        }
        if(dic.containsKey("searchIcon")){
            view.setSearchIcon(getResource(dic.get("searchIcon").toString(), "drawable"));
        }
        if(dic.containsKey("scopeButtons")){
            view.holdScopeButtons(dic.get("scopeButtons"));
        }
        if(dic.containsKey("historyUrl")){
            view.setTag("historyUrl".hashCode(), dic.get("historyUrl"));
        }
        if(dic.containsKey("suggestionUrl")){
            view.setTag("suggestionUrl".hashCode(), dic.get("suggestionUrl"));
        }
        if(dic.containsKey("searchUrl")){
            view.setTag("searchUrl".hashCode(), dic.get("searchUrl"));
            view.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (onclickListener != null) {
                        onclickListener.onClick(v);
                    }
                    return true;
                }
            });
        }else {
            view.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        if(onclickListener != null) {
            view.setOnClickListener(onclickListener);
        }
    }

    /**
     * The selector button reads the whole map itself through setData; no generic View handling
     * happens here.
     */
    public void updateWithDictionary(HCSelectorButton view, Map<String, Object> dic){
        if (dic == null || dic.size() == 0){
            return;
        }
        view.setData(dic);
    }

    /**
     * Runs the HCButton steps first, then the timer options. textDisabledColor is lower-cased
     * before parsing, and timerTime must be an integer string. The click listener set here
     * replaces the one the HCButton step installed, and it reads onclickListener when the click
     * happens.
     */
    public void updateWithDictionary(HCTimerButton view, final Map<String, Object> dic){
        if (dic == null || dic.size() == 0) {
            return;
        }
        updateWithDictionary((HCButton)view, dic);
        if (dic.containsKey("textDisabledColor")) {
            view.setTextDisabledColor(colorUtil
                    .parseColor(dic.get("textDisabledColor").toString()
                            .toLowerCase()));
        }
        if (dic.containsKey("disabledText")) {
            view.setDisabledText(dic.get("disabledText").toString());
        }
        if (dic.containsKey("disabledTextFormat")) {
            view.setDisabledTextFormat(dic.get("disabledTextFormat")
                    .toString());
        }
        if (dic.containsKey("timerTime")) {
            view.setTimertime(Integer.parseInt(dic.get("timerTime").toString()));
        }
        if (dic.containsKey("text")) {
            view.setDefaultText(dic.get("text").toString());
        }

        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(onclickListener != null) {
                    onclickListener.onClick(v);
                }
            }
        });
    }

    /**
     * The button goes through the RelativeLayout overload first, so nested views, images and
     * labels from its map are created inside it before its own text and state are set. text is
     * stored both as the shown text and under unSelectedText, next to the selectedText tag.
     */
    public void updateWithDictionary(HCButton view, Map<String, Object> dic){
        Map<String, Object> myDic = dic;
        if (myDic == null || myDic.size() == 0){
            return;
        }
        updateWithDictionary((RelativeLayout)view, myDic);

        if(myDic.containsKey("displayView")){
            view.setTag("displayView".hashCode(), myDic.get("displayView"));
        }
        if (myDic.containsKey("textColor")) {
            if (myDic.containsKey("textSelectedColor")) {
                view.setTextColor(createTextSelector(
                        colorUtil.parseColor(myDic.get("textColor").toString()),
                        colorUtil.parseColor(myDic.get("textSelectedColor").toString())));
            } else {
                view.setTextColor(colorUtil.parseColor(myDic.get("textColor").toString()));
            }
        }
        if (myDic.containsKey("fontSize")) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPxValue(myDic.get("fontSize")));
        }
        if (myDic.containsKey("text")) {
            view.setTag("unSelectedText".hashCode(), myDic.get("text").toString());
            view.setText(myDic.get("text").toString());
        }
        if (myDic.containsKey("showHide")) {
            view.setTag("showHide".hashCode(),myDic.get("showHide").toString());
        }

        if (myDic.containsKey("selectedText")) {
            view.setTag("selectedText".hashCode(), myDic.get("selectedText"));
        }

        // textMargin is a list read as [top, right, bottom, left], with each entry passed through
        // getPxValue. When top and bottom are both 0, the top margin is derived from the button's
        // layout height: height / 2 minus the raw, unconverted fontSize minus 2. For example,
        // height 88 px with fontSize 14 gives 44 - 14 - 2 = 28, and without fontSize it gives 44 -
        // 16 = 28.
        if (myDic.containsKey("textMargin")) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getTextViewLayoutParams();
            List<Integer> margins = (List<Integer>)myDic.get("textMargin");
            if (getPxValue(margins.get(0)) == 0 && getPxValue(margins.get(2)) == 0) {
                if (myDic.containsKey("fontSize")) {
                    layoutParams.setMargins(getPxValue(margins.get(3)),
                            view.getLayoutParams().height / 2
                                    - Integer.parseInt(myDic.get("fontSize").toString())
                                    - 2
                            , getPxValue(margins.get(1)),
                            getPxValue(margins.get(2)));
                } else {
                    layoutParams.setMargins(getPxValue(margins.get(3)),
                            view.getLayoutParams().height / 2
                                    - 16
                            , getPxValue(margins.get(1)),
                            getPxValue(margins.get(2)));
                }
            } else {
                layoutParams.setMargins(getPxValue(margins.get(3)),
                        getPxValue(margins.get(0)),
                        getPxValue(margins.get(1)),
                        getPxValue(margins.get(2)));
            }
            view.setTextViewLayoutParams(layoutParams);
        }
        // select accepts "true" or "false" in any letter case, or "0" and "1"; any other value
        // leaves the button unchecked. A missing select key also unchecks it, so every update
        // resets the checked state.
        if (myDic.containsKey("select")) {
            boolean select = false;
            String selectedStatus = myDic.get("select").toString().trim();
            if (selectedStatus.equalsIgnoreCase("true") || selectedStatus.equalsIgnoreCase("false")) {
                select = new Boolean(myDic.get("select").toString().toLowerCase().trim());
            }
            if (selectedStatus.equals("0")) {
                select = false;
            } else if (selectedStatus.equals("1")) {
                select = true;
            }
            view.setChecked(select);
        } else {
            view.setChecked(false);
        }
        if (myDic.containsKey("checkedAble")) {
            view.setCheckedAble(Boolean.parseBoolean(myDic.get("checkedAble").toString()));
        }


        if(onclickListener != null) {
            view.setOnClickListener(onclickListener);
        }
        // The checkedAble flag is read after the map has applied it, so only buttons that allow
        // checking report checked changes.
        if (myBtnListener != null && view.checkedAble()) {
            view.setOnCheckedChangeListener(myBtnListener);
        }

    }

    /**
     * A radio group only gets the View step here; its buttons are added by doButtons.
     */
    public void updateWithDictionary(HCRadioGroup view, Map<String, Object> dic){
        Map<String, Object> myDic = dic;
        if (myDic == null || myDic.size() == 0){
            return;
        }
        updateWithDictionary((View)view, dic);
    }

    /**
     * height is used twice: the View step sets the layout height in converted pixels, while
     * setRatingSize receives the raw integer. rate must parse as a float.
     */
    public void updateWithDictionary(HCRatingBar view, Map<String, Object> dic){
        Map<String, Object> myDic = dic;
        if(myDic == null || myDic.size() == 0){
            return;
        }
        updateWithDictionary((View)view, dic);

        if(myDic.containsKey("color")){
            view.setRatingColor(colorUtil.parseColor(myDic.get("color").toString()));
        }
        if(myDic.containsKey("rate")){
            view.setRating(Float.parseFloat(myDic.get("rate").toString()));
        }
        if(myDic.containsKey("height")){
            view.setRatingSize(Integer.parseInt(myDic.get("height").toString()));
        }
    }


    /**
     * setDefaultSetting runs before any option, so the map overrides the defaults. Child keys are
     * built in the same order as in doRelativeLayout, except that a map-valued textField is handed
     * to the input view's own doTextField together with this factory.
     */
    public void updateWithDictionary(HCInputView view, Map<String, Object> dic){
        if (dic == null || dic.size() == 0) {
            return;
        }
        view.setDefaultSetting();
        updateWithDictionary((View)view, dic);


        if (dic.containsKey("views")) {
            doViews(view, dic);
        }
        if (dic.containsKey("view")) {
            Map<String, Object> data = (Map<String, Object>)dic.get("view");
            doView(view, data);
        }

        if (dic.containsKey("button")) {
            Map<String, Object> mydata = (Map<String, Object>)dic.get("button");
            doButton(view, mydata);
        }

        if (dic.containsKey("buttons")) {
            doButtons(view, dic);
        }

        if (dic.containsKey("imageViews")) {
            doImageViews(view, dic);
        }

        if (dic.containsKey("imageView")) {
            Map<String, Object> list =  (Map<String, Object>)dic.get("imageView");
            doImageView(view, list);
        }

        if (dic.containsKey("labels")) {
            doLabels(view, dic);
        }

        if (dic.containsKey("label")) {
            Map<String, Object> list =  (Map<String, Object>)dic.get("label");
            doLabel(view, list);
        }


        if (dic.containsKey("textField")) {
            Object textField = dic.get("textField");
            if (textField instanceof Map) {
                Map<String, Object> list =  (Map<String, Object>)dic.get("textField");
                view.doTextField(this, list);
            }

        }


        if (dic.containsKey("textFields")) {
            doTextFields(view, dic);
        }

        if (dic.containsKey("textView")) {
            Map<String, Object>textView =  (Map<String, Object>)dic.get("textView");
            doTextView(view, textView);
        }

        if (dic.containsKey("switch")) {
            Map<String, Object> switchBtn =  (Map<String, Object>)dic.get("switch");
            doSwitch(view, switchBtn);
        }

        if (dic.containsKey("ratingBars")) {
            doRatingBars(view, dic);
        }

        // The web view is added before it is configured so that its layout params exist;
        // JavaScript is then enabled, and file and content access are turned off.
        if(dic.containsKey("webView")){
            HCWebView  webView = new HCWebView(mContext);
            view.addView(webView);
            updateWithDictionary((View)webView, (Map<String, Object>)dic.get("webView"));
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setAllowContentAccess(false);
        }
        if (dic.containsKey("timerButton")) {
            doTimerButton(view, (Map<String, Object>) dic.get("timerButton"));
        }

    }

    /**
     * The view's own options are applied before its child views are built.
     */
    public void updateWithDictionary(RelativeLayout view, Map<String, Object> dic){
        if (dic == null || dic.size() == 0){
            return;
        }
        updateWithDictionary((View)view, dic);
        doRelativeLayout(view, dic);
    }

    /**
     * Builds one child per known key in a fixed order: views, view, button, buttons, imageViews,
     * imageView, labels, label, textField, textFields, textView, switch, ratingBars, webView and
     * timerButton. RelativeLayout draws children in index order, so later children cover earlier
     * ones where they overlap. A textField whose value is not a map is skipped; lists are read
     * under textFields.
     */
    private void doRelativeLayout(RelativeLayout view, Map<String, Object> dic) {
        if (dic.containsKey("views")) {
            doViews(view, dic);
        }

        if (dic.containsKey("view")) {
            Map<String, Object> data = (Map<String, Object>)dic.get("view");
            doView(view, data);
        }
        if (dic.containsKey("button")) {
            Map<String, Object> mydata = (Map<String, Object>)dic.get("button");
            doButton(view, mydata);
        }

        if (dic.containsKey("buttons")) {
            doButtons(view, dic);
        }

        if (dic.containsKey("imageViews")) {
            doImageViews(view, dic);
        }

        if (dic.containsKey("imageView")) {
            Map<String, Object> list =  (Map<String, Object>)dic.get("imageView");
            doImageView(view, list);
        }

        if (dic.containsKey("labels")) {
            doLabels(view, dic);
        }

        if (dic.containsKey("label")) {
            Map<String, Object> list =  (Map<String, Object>)dic.get("label");
            doLabel(view, list);
        }

        if (dic.containsKey("textField")) {
            Object textField = dic.get("textField");
            if (textField instanceof Map) {
                Map<String, Object> list =  (Map<String, Object>)dic.get("textField");
                doTextField(view, list);
            }
        }

        if (dic.containsKey("textFields")) {
            doTextFields(view, dic);
        }

        if (dic.containsKey("textView")) {
            Map<String, Object>textView =  (Map<String, Object>)dic.get("textView");
            doTextView(view, textView);
        }

        if (dic.containsKey("switch")) {
            Map<String, Object> switchBtn =  (Map<String, Object>)dic.get("switch");
            doSwitch(view, switchBtn);
        }

        if (dic.containsKey("ratingBars")) {
            doRatingBars(view, dic);
        }

        if(dic.containsKey("webView")){
            HCWebView  webView = new HCWebView(mContext);
            view.addView(webView);
            updateWithDictionary((View)webView, (Map<String, Object>)dic.get("webView"));
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setAllowContentAccess(false);
        }
        if (dic.containsKey("timerButton")) {
            doTimerButton(view, (Map<String, Object>) dic.get("timerButton"));
        }
    }

    /**
     * The text value is loaded as a URL. The map must be non-null, because it is read without a
     * check.
     */
    public void updateWithDictionary(HCWebView view, Map<String, Object> dic){
        updateWithDictionary((View)view, dic);
        Map<String, Object> myDic = dic;
        if(myDic.containsKey("text")){
            view.loadUrl(myDic.get("text").toString());
        }
    }

    /**
     * The filter may add align=center for a rightImage identity before the RelativeLayout step.
     * image goes to the inner ImageView, while text and backgroundImage go to the container
     * itself, where an http or https value adds a full-size ImageView child. Badges appear only
     * when this view is a direct child of an HCButton, and any badge value, including "0", is
     * passed on.
     */
    public void updateWithDictionary(HCImageView view, Map<String, Object> dic) {
        if (dic == null || dic.size() == 0) {
            return;
        }
        dictionaryFilter(view, dic);
        updateWithDictionary((RelativeLayout)view, dic);

        if (dic.containsKey("blur")) {
            ImageView imageView  = view.getImageView();
            imageView.setTag("isBlur".hashCode(), dic.get("blur"));
        }

        if (dic.containsKey("text")) {
            setBackgroundDrawable(view, dic.get("text").toString());
        }

        if (dic.containsKey("image")) {
            setBackgroundDrawable(view.getImageView(), dic.get("image").toString());
        }
        if (dic.containsKey("badge") && (view.getParent() instanceof HCButton)) {
            ((HCButton)view.getParent()).addPrompt(1, dic.get("badge").toString());

        }
        if (dic.containsKey("secBadge") && (view.getParent() instanceof HCButton)) {
            ((HCButton)view.getParent()).addPrompt(2, dic.get("secBadge").toString());
        }
        if (dic.containsKey("backgroundImage")) {
            setBackgroundDrawable(view, dic.get("backgroundImage").toString());
        }
        // The GIF fills the container and is centred. Its fixed id, taken from
        // "loadingGif".hashCode(), lets it be found with findViewById, and its resource is
        // resolved by name.
        if (dic.containsKey("GIFImage")) {
            GifImageView iv = new GifImageView(mContext);
            view.addView(iv);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)iv.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            iv.setLayoutParams(params);
            iv.setId("loadingGif".hashCode());
            iv.setImageResource(getResource(dic.get("GIFImage").toString(), "drawable"));
        }
    }

    /**
     * The same keys as for HCImageView are applied to the view itself, but here a badge of "0" is
     * not shown.
     */
    public void updateWithDictionary(ImageView view, Map<String, Object> dic) {
        if (dic == null || dic.size() == 0) {
            return;
        }
        dictionaryFilter(view, dic);
        updateWithDictionary((View)view, dic);

        if (dic.containsKey("blur")) {
            view.setTag("isBlur".hashCode(), dic.get("blur"));
        }

        if (dic.containsKey("text")) {
            setBackgroundDrawable(view, dic.get("text").toString());
        }

        if (dic.containsKey("image")) {
            setBackgroundDrawable(view, dic.get("image").toString());
        }
        String badge = null;
        if (dic.containsKey("badge")) {
            badge = dic.get("badge").toString();
        }
        if(badge != null && !badge.equals("0")&&(view.getParent() instanceof HCButton)){
            ((HCButton)view.getParent()).addPrompt(1, badge);
        }
        if (dic.containsKey("secBadge") && (view.getParent() instanceof HCButton)) {
            ((HCButton)view.getParent()).addPrompt(2, dic.get("secBadge").toString());
        }
        if (dic.containsKey("backgroundImage")) {
            setBackgroundDrawable(view, dic.get("backgroundImage").toString());
        }
    }

    /**
     * Only align is read. For views whose exact class is TextView or HCEditText it sets text
     * gravity; "left" and "right" also centre the text vertically. For a view inside a
     * RelativeLayout it adds a parent-alignment rule, and views with other layout params ignore
     * align.
     */
    private void setGravity(View view, Map<String, Object> dic) {
        if (dic.containsKey("align")) {
            String align = dic.get("align").toString();
            if (view.getClass() == TextView.class || view.getClass() == HCEditText.class ) {
                int gravity = -1;
                if (!align.contains("\\,")) {
                    if (align.equals("left")) {
                        gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
                    } else if (align.equals("right")) {
                        gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
                    } else if (align.equals("top")) {
                        gravity = Gravity.TOP;
                    } else if (align.equals("bottom")) {
                        gravity = Gravity.BOTTOM;
                    } else if (align.equals("center")) {
                        gravity = Gravity.CENTER;
                    } else if (align.equals("center_vertical")) {
                        gravity = Gravity.CENTER_VERTICAL;
                    }
                    ((TextView)view).setGravity(gravity);
                }
            } else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                int gravity = -1;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
                if (align.equals("left")) {
                    gravity = RelativeLayout.ALIGN_PARENT_LEFT;
                } else if (align.equals("right")) {
                    gravity = RelativeLayout.ALIGN_PARENT_RIGHT;
                } else if (align.equals("top")) {
                    gravity = RelativeLayout.ALIGN_PARENT_TOP;
                } else if (align.equals("bottom")) {
                    gravity = RelativeLayout.ALIGN_PARENT_BOTTOM;
                } else if (align.equals("center")) {
                    // For "center", a left or right key means only vertical centring, a top or
                    // bottom key means only horizontal centring, and neither means centring in the
                    // parent. This method only adds rules, so a second update with a different
                    // align keeps the earlier rule as well.
                    if (dic.containsKey("right") || dic.containsKey("left")) {
                        gravity = RelativeLayout.CENTER_VERTICAL;
                    } else if (dic.containsKey("top") || dic.containsKey("bottom")) {
                        gravity = RelativeLayout.CENTER_HORIZONTAL;
                    } else {
                        gravity = RelativeLayout.CENTER_IN_PARENT;
                    }
                }
                if (gravity != -1) {
                    layoutParams.addRule(gravity);
                }
                view.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Edits the caller's map in place: width and height become MATCH_PARENT, and when only one
     * horizontal margin is given, the other is derived from the original width and clamped at 0.
     */
    private void listViewDicFilter(Map<String, Object> dic) {
        int width = 0;
        int right;
        int left;
        if (dic.get("width") != null) {
            width = Integer.parseInt(dic.get("width").toString());
        }
        dic.put("width", ViewGroup.LayoutParams.MATCH_PARENT);
        if (dic.get("height") != null) {
            int height = Integer.parseInt(dic.get("height").toString());
        }
        dic.put("height", ViewGroup.LayoutParams.MATCH_PARENT);
        // the remaining side is derived from a 320dp wide screen
        if (dic.get("left") != null && dic.get("right") == null) {
            left = Integer.parseInt(dic.get("left").toString());
            // Example: width 300 and left 8 give right 320 - 300 - 8 = 12; with no width given,
            // width is 0 and the right margin becomes 312.
            right = 320 - width - left;
            dic.put("right", (right > 0) ? right: 0);
        }
        if (dic.get("right") != null && dic.get("left") == null) {
            right = Integer.parseInt(dic.get("right").toString());
            left = 320 - width - right;
            dic.put("left", (left > 0) ? left: 0);
        }
    }

    /**
     * A rightImage identity is given align=center; together with setViewPadding's rightImage
     * handling, the image is centred vertically.
     */
    private void imageViewFilter(Map<String, Object> dic) {
        if ((dic.get("identity") != null && dic.get("identity").toString().trim()
                .equals("rightImage"))) {
            dic.put("align", "center");
        }
    }

    /**
     * Renaming the key keeps the View step from building a gradient background for switches.
     */
    private void switchBtnViewFilter(Map<String, Object> dic) {
        if (dic.get("backgroundColor") != null) {
            dic.put("switchBackgroundColor", dic.get("backgroundColor"));
            dic.remove("backgroundColor");
        }
    }

    /**
     * null gives -1, an Integer is unboxed, and anything else is parsed from its text, which
     * throws NumberFormatException when the text is not numeric; for example, toInt("12") is 12.
     */
    public static int toInt(Object obj) {
        int i = -1;
        if (obj == null) {
            ;
        } else if (obj instanceof Integer) {
            i = (Integer) obj;
        } else {
            String str = obj.toString();
            i = Integer.parseInt(str);
        }
        return i;
    }

    /**
     * Every filter whose type check matches is applied, in the order shown. Filters edit the map
     * in place, and the same map is returned, so the caller sees the changes.
     */
    private Map<String, Object> dictionaryFilter(View view, Map<String, Object> dic) {
        if (view instanceof HCPTRLDListView) {
            listViewDicFilter(dic);
        }
        if (view instanceof ListView) {
            listViewDicFilter(dic);
        }
        if (view instanceof  ImageView) {
            imageViewFilter(dic);
        }
        if (view instanceof HCSwitchButton) {
            switchBtnViewFilter(dic);
        }
        return dic;
    }

    /**
     * The filter and View step run first, then the drag flag. When the list sits directly in a
     * RelativeLayout, the child-view keys of the list's map are built in that parent, after
     * updateListViewdic shifts their top offsets by the list's top. Views described on the list's
     * map therefore end up in the parent layout, not inside the list.
     */
    public void updateWithDictionary(HCPTRLDListView view, Map<String, Object> dic){
        if (dic == null || dic.size() == 0) {
            return;
        }

        this.updateWithDictionary((View)view, dictionaryFilter(view, dic));
        if(dic.get("canMove") != null) {
            // Only the text "true", in any letter case, enables dragging; any other value turns it
            // off.
            boolean canMove = Boolean.valueOf(dic.get("canMove").toString());
            view.setDragEnabled(canMove);
        }

        if (view.getParent() instanceof RelativeLayout) {
            // 处理顶部的情况：rl → lv
            this
                    .doRelativeLayout((RelativeLayout) view.getParent(),
                            updateListViewdic(dic));
        }

    }

    /**
     * When the map has top, that value is added to the top of every nested map value, or set when
     * a nested map has none. For example, a list top of 50 turns a child top of 10 into 60, and a
     * child with no top gets 50. List values such as buttons are not maps and stay unchanged. The
     * numbers are raw integers, converted to pixels later, and the nested maps are edited in
     * place.
     */
    public Map<String, Object> updateListViewdic(Map<String, Object> dic) {
        if (dic != null && dic.size() != 0) {
            if (dic.containsKey("top")) {
                int top = Integer.parseInt(dic.get("top").toString());
                Set<String> keySet = dic.keySet();
                for (String key : keySet) {
                    Object obj = dic.get(key);
                    if (obj instanceof Map) {
                        Map<String, Object> mapObj = (Map<String, Object>) obj;
                        if (mapObj.containsKey("top")) {
                            mapObj.put(
                                    "top",
                                    Integer.parseInt(mapObj.get("top")
                                            .toString())
                                            + top);
                        } else {
                            mapObj.put("top", top);
                        }
                        dic.put(key, mapObj);
                    }
                }
            }
        }
        return dic;

    }

    public void updateWithDictionary(ListView view, Map<String, Object> dic){
        if(dic== null ||dic.size() == 0){
            return ;
        }
        this.updateWithDictionary((View)view, this.dictionaryFilter(view, dic));
    }

    /**
     * A null value gives -1, the same sentinel used for missing border values; otherwise the text
     * is parsed as an integer and passed through DensityUtil.getPx.
     */
    private int getPxValue(Object obj) {
        return  (obj != null) ? DensityUtil.getPx(Integer.parseInt(obj.toString())): -1;
    }

    /**
     * getIdentifier returns 0 when no resource has that name. Names are lower-cased first, since
     * Android resource names are lower case.
     */
    private int getResource(String name, String defType) {
        return mContext.getResources().getIdentifier(name.toLowerCase(), defType,
                mContext.getPackageName());
    }

    /**
     * The showHide tag holds the identity of another view in the same tree. That view is shown
     * while the button is selected and set to GONE otherwise, and it must exist in convertView.
     */
    public void showHideAction(View convertView, HCButton button) {
        String identity = button.getTag("showHide".hashCode()).toString();
        View view = convertView.findViewWithTag(identity);
        view.setVisibility(button.isSelected() ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills an existing tree: the whole map is applied to the root first, then each key is treated
     * as the tag of a descendant or of the root itself. A String value becomes that view's text, a
     * JSONArray is skipped, and any other value is treated as a nested map and routed through
     * viewFactorySwitcher, taking its text from its own text key. The text is then shown according
     * to the view type: image views load it as a drawable name or URL, rating bars parse it as a
     * float, and all other views go through setTextData.
     */
    public void setData(View convertView, Map<String, Object> data){
        if (data == null || data.size() == 0) {
            return;
        }
        updateWithDictionary(convertView, data);

        Set<String> keySet = data.keySet();

        for (String key : keySet) {
            View view = convertView.findViewWithTag(key);

            String text = null;
            Object obj =  data.get(key);
            if (view != null) {
                if (obj instanceof String) {
                    text = obj.toString();
                } else if (obj instanceof JSONArray) {
                    // lists are not bound to a view
                } else {
                    Map<String, Object> myData = (Map<String, Object>)obj;
                    viewFactorySwitcher(view, myData);
                    if(view.getTag("showHide".hashCode()) != null && view instanceof HCButton) {
                        this.showHideAction(convertView, (HCButton)view);
                    }
                    if(myData.containsKey("text")) {
                        text = myData.get("text").toString();
                    } else {
                        // A nested map without text has already been applied in full, so nothing
                        // is left to set for this key.
                        continue;
                    }
                }

                if (text != null) {
                    if (view instanceof ImageView || view instanceof HCImageView) {
                        setBackgroundDrawable(view, text);
                    } else if (view instanceof HCRatingBar) {
                        ((HCRatingBar)view).setRating(Float.parseFloat(text));
                    } else {
                        // textColor from the top-level map, not the nested one, colours every
                        // bound text view.
                        if (view instanceof TextView && data.containsKey("textColor")) {
                            ((TextView)view).setTextColor(colorUtil.parseColor(data.get("textColor").toString()));
                        }
                        setTextData(view, text);
                    }
                }

            }
        }
    }

    /**
     * getDeclaredMethod finds only methods declared by the runtime class itself, not inherited
     * ones. A plain TextView finds its own setText(CharSequence), but a subclass that does not
     * redeclare it throws NoSuchMethodException, and setTextDataEx then tries a setTextEx declared
     * on that class. Other reflection errors are printed, and the text stays unchanged.
     */
    public  void setTextData(View view, String data) {


        java.lang.reflect.Method setText;
        try {
            setText = view.getClass().getDeclaredMethod(
                    "setText", CharSequence.class);
            setText.invoke(view, data);
        } catch (NoSuchMethodException e) {
            setTextDataEx(view, data);
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same declared-only lookup; if the class declares no setTextEx(CharSequence), only a
     * stack trace is printed.
     */
    public void setTextDataEx(View view, String data) {
        java.lang.reflect.Method setText;
        try {
            setText = view.getClass().getDeclaredMethod(
                    "setTextEx", CharSequence.class);
            setText.invoke(view, data);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the map gives neither an image nor text, a default ImageView is added: the search icon
     * when its identity is advancedSearch, otherwise the add icon. The ImageView is configured
     * before the check so that its identity tag is already set. setRightButtonData then adds
     * whatever the map does specify, plus the badge.
     */
    public void createRightButton(Map<String, Object> dic, RelativeLayout rightLayout){
        if(!dic.containsKey("backgroundImage") && !dic.containsKey("text")){
            ImageView iv = new ImageView(mContext);
            rightLayout.addView(iv);
            this.updateWithDictionary(iv, dic);
            if (iv.getTag().equals("advancedSearch")) {
                iv.setBackgroundResource(R.drawable.search_thick);
            } else {
                iv.setBackgroundResource(R.drawable.right_default_add);
            }

        }
        setRightButtonData(dic, rightLayout);

    }

    /**
     * An edit identity adds nothing. A text label starts at size 18 and white before
     * configuration, so the map's fontSize and textColor win.
     */
    public void setRightButtonData(Map<String, Object> dic, RelativeLayout rightLayout) {
        if (dic.containsKey("identity") && dic.get("identity").toString().equals("edit")) {
            return;
        }
        if (dic.containsKey("backgroundImage")) {
            ImageView iv = new ImageView(mContext);
            rightLayout.addView(iv);
            this.updateWithDictionary(iv, dic);
        }
        if (dic.containsKey("text")) {
            TextView tv = new TextView(mContext);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,DensityUtil.getPx(18));
            tv.setTextColor(colorUtil.parseColor("white"));
            rightLayout.addView(tv);
            this.updateWithDictionary(tv, dic);
        }
        // One badge view tagged badgeView is reused instead of stacking new ones. A badge of "0",
        // or no badge at all, leaves any badge already in the layout as it is.
        String badge = null;
        if(dic.containsKey("badge")){
            badge = dic.get("badge").toString();
        }
        TextView tv = null;
        if(rightLayout.findViewWithTag("badgeView") != null){
            tv = (TextView)rightLayout.findViewWithTag("badgeView");
        }
        if(badge != null && !badge.equals("0")){
            if(tv == null){
                tv = new TextView(mContext);
                rightLayout.addView(tv);
            }

            tv.setBackgroundResource(R.drawable.red_circle);
            tv.setMinWidth(getPxValue(21));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPxValue(10));
            tv.setText(badge);

            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.WHITE);
            tv.setSingleLine(true);
            // The cast works because addView without params gives a child of a RelativeLayout
            // RelativeLayout.LayoutParams. The badge is placed getPxValue(26) from the left with
            // width getPxValue(21).
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tv.getLayoutParams();
            params.leftMargin = getPxValue(26);
            params.width = getPxValue(21);
            tv.setLayoutParams(params);


            tv.setTag("badgeView");
            // measure(0, 0) passes UNSPECIFIED for both dimensions, so the layout reports the size
            // its children want; storing that as its fixed size lets the container grow to include
            // the badge.
            rightLayout.measure(0, 0);
            ViewGroup.LayoutParams rightParams = rightLayout.getLayoutParams();
            rightParams.width = rightLayout.getMeasuredWidth();
            rightParams.height = rightLayout.getMeasuredHeight();
            rightLayout.setLayoutParams(rightParams);
        }

    }


    private void setBackgroundDrawable(View view, String drawable) {
        if (drawable.startsWith("http://") || drawable.startsWith("https://")) {
            if (view instanceof ViewGroup) {
                ImageView iv = new ImageView(mContext);
                ((ViewGroup) view).addView(iv);
                ViewGroup.LayoutParams params = iv
                        .getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                iv.setLayoutParams(params);
                ImageLoader.loadImageWithCache(drawable, iv);
            } else if (view instanceof ImageView) {

                ImageLoader.loadImageWithCache(drawable, (ImageView) view);
            } else if (view instanceof HCImageView) {
                ImageLoader.loadImageWithCache(drawable, ((HCImageView)view).getImageView());
            } else {
                ImageLoader.loadImageWithCache(drawable, view);
            }
        } else {
            view.setBackgroundResource(getResource(drawable, "drawable"));
        }
    }

    /**
     * A StateListDrawable uses the first state set that matches, so selected and pressed are
     * listed before the empty set, which matches every state and acts as the default.
     */
    private StateListDrawable createSelectorByImg(int backgroundImg,
                                                 int selectedImg) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_selected},
                mContext.getResources().getDrawable(selectedImg));
        drawable.addState(new int[]{android.R.attr.state_pressed},
                mContext.getResources().getDrawable(selectedImg));
        drawable.addState(new int[]{},
                mContext.getResources().getDrawable(backgroundImg));
        return drawable;
    }

    /**
     * Colour version of the same three-state rule: the selected colour is used for selected and
     * pressed, and the default colour otherwise.
     */
    private StateListDrawable createSelector(int backgroundColor,
                                            int selectedColor) {
        StateListDrawable drawable = new StateListDrawable();
        ColorDrawable defaultDrawable = new  ColorDrawable(backgroundColor);
        ColorDrawable selectedDrawable = new  ColorDrawable(selectedColor);
        drawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
        drawable.addState(new int[]{android.R.attr.state_pressed}, selectedDrawable);
        drawable.addState(new int[]{}, defaultDrawable);
        return drawable;
    }

    /**
     * Drawable version, used by the View step to pair the normal and selected gradient
     * backgrounds.
     */
    private StateListDrawable createSelector(Drawable backgroundDrawable,
                                             Drawable selectedDrawable) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_selected},selectedDrawable);
        drawable.addState(new int[]{android.R.attr.state_pressed},selectedDrawable);
        drawable.addState(new int[]{}, backgroundDrawable);
        return drawable;
    }

    /**
     * The stroke width goes through getPxValue. The radius goes through getPxValue, is divided by
     * π and is truncated; for example, if getPxValue returns 63, the corner radius is (int)(63 /
     * 3.14159...) = 20.
     */
    public GradientDrawable createGradientDrawable(int backgroundColor, int borderColor, int borderWidth, int borderRadius) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(backgroundColor);
        gd.setStroke(getPxValue(borderWidth), borderColor);
        gd.setCornerRadius((int)(getPxValue(borderRadius)/Math.PI));
        return gd;
    }

    /**
     * The selected state picks the second colour and any other state the first; used for HCButton
     * text.
     */
    private ColorStateList createTextSelector(int textColor, int selectedColor) {

        ColorStateList color = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{}
        }, new int[]{
                selectedColor,textColor
        });
        return color;

    }

    /**
     * The pressed state picks the second colour; used by the TextView overload for
     * textSelectedColor.
     */
    private ColorStateList createTextSelector1(int textColor, int selectedColor) {

        ColorStateList color = new ColorStateList(new int[][] {
                new int[]{android.R.attr.state_pressed},
                new int[] {}
        }, new int[]{
                selectedColor,textColor
        });
        return color;

    }




    /**
     * A button with a group goes into the HCRadioGroup found in the parent by the group value as
     * its tag. On first use the group is created, added and tagged with that value, so later
     * buttons with the same group join it. Buttons without a group are added straight to the
     * parent.
     */
    private void doButtons(ViewGroup parentView, Map<String, Object> dic) {

        List<Object> buttonList = (List<Object>)dic.get("buttons");
        for (Object obj : buttonList) {
            Map<String, Object> mydata = (Map<String, Object>)obj;
            if (mydata.containsKey("group")) {
                Object groupTag = mydata.get("group");
                HCRadioGroup rg = null;
                if (parentView.findViewWithTag(groupTag) != null) {
                    rg = (HCRadioGroup)parentView.findViewWithTag(groupTag);
                }
                if (rg == null) {
                    rg = new HCRadioGroup(mContext);
                    parentView.addView(rg);
                    rg.setTag("group".hashCode(), mydata.get("group"));
                    rg.setTag(groupTag);
                    rg.setButtonKeyDic(mButtonKeyDic);
                }
                this.doButton(rg, mydata);
            } else {
                this.doButton(parentView, mydata);
            }

        }
    }

    /**
     * The timer button is added before it is configured, because configuring it reads and edits
     * the layout params the parent supplies.
     */
    private void doTimerButton(ViewGroup parentView, Map<String, Object> dic) {
        HCTimerButton timerButton = new HCTimerButton(mContext);
        parentView.addView(timerButton);
        updateWithDictionary(timerButton, dic);

    }

    /**
     * Adding the button first gives it RelativeLayout or other parent params that the margin,
     * alignment and size steps can edit.
     */
    private void doButton(ViewGroup parentView, Map<String, Object> dic) {
        HCButton button = new HCButton(mContext);
        parentView.addView(button);
        updateWithDictionary(button, dic);

    }


    /**
     * Each list entry must be a map; every one becomes a separate rating bar in the same parent.
     */
    private void doRatingBars(ViewGroup parentView, Map<String, Object> dic) {
        List<Object> ratingbars = (List<Object>)dic.get("ratingBars");
        for (Object obj : ratingbars) {
            Map<String, Object> mydata = (Map<String, Object>)obj;
            this.doRatingBar(parentView, mydata);
        }

    }

    private void doRatingBar(ViewGroup parentView, Map<String, Object> dic) {
        HCRatingBar ratingBar = new HCRatingBar(mContext);
        parentView.addView(ratingBar);
        updateWithDictionary(ratingBar, dic);
    }

    private void doLabels(ViewGroup parentView, Map<String, Object> dic) {
        List<Object> list = (List<Object>) dic.get("labels");
        for (Object obj : list) {
            this.doLabel(parentView, (Map<String, Object>) obj);
        }
    }


    /**
     * Defaults are set before configuration so the map can override them: no font padding, left
     * and vertically centred gravity, single line and a transparent background. The end ellipsis
     * is applied after configuration, so it holds whatever the map says. A displayBody label also
     * makes its parent wrap its content height.
     */
    private void doLabel(ViewGroup parentView, Map<String, Object> dic) {
        TextView tv = new TextView(mContext);
        tv.setIncludeFontPadding(false);
        tv.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
        tv.setSingleLine(true);
        parentView.addView(tv);
        tv.setBackgroundColor(Color.TRANSPARENT);
        updateWithDictionary(tv, dic);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        if (tv.getTag() != null && tv.getTag().equals("displayBody")) {
            ViewGroup.LayoutParams params = parentView.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            parentView.setLayoutParams(params);
        }

    }

    private void doSwitch(ViewGroup parentView, Map<String, Object> dic) {
        HCSwitchButton switchView = new HCSwitchButton(mContext);
        parentView.addView(switchView);
        updateWithDictionary(switchView, dic);

    }


    /**
     * Creates one of two kinds of field and registers it in mKeyDic under its identity, so
     * getKeyDic can read it. An identity starting with timePicker gives a plain TextView prefilled
     * with the current time and clickable through onclickListener. Any other identity gives an
     * HCEditText inflated from hc_edittext. The created view is returned.
     */
    public View doTextField(ViewGroup parentView, Map<String, Object> dic) {

        TextView view = null;

        if (dic.get("identity") != null && dic.get("identity").toString().startsWith("timePicker")) {
            view = new TextView(mContext);
            view.setTag("identity".hashCode(), dic.get("identity").toString());
            view.setHeight(getPxValue(30));
            parentView.addView(view);
            // The time is formatted as yyyy-MM-dd HH:mm in GMT+8 whatever the device zone; a text
            // key in the map, applied next, replaces it.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.SIMPLIFIED_CHINESE);
            TimeZone tz = TimeZone.getTimeZone("GMT+8");
            formatter.setTimeZone(tz);
            view.setText(formatter.format(new Date()));
            updateWithDictionary(view, dic);
            view.setOnClickListener(this.onclickListener);

            mKeyDic.put((String) dic.get("identity"), view);
        } else {

            // Inflating with a null root leaves the edit text without layout params until addView
            // supplies the parent's defaults.
            HCEditText et = (HCEditText) LayoutInflater.from(mContext).inflate(R.layout.hc_edittext, null);
            view = et;
            parentView.addView(et);
            et.setPadding(getPxValue(6), -1, -1, -1);
            et.setIncludeFontPadding(false);
            // These params are the same object the View step edits, so after configuration they
            // hold the map's height. That height becomes the minimum height, and the field then
            // wraps its content, so it can grow past it.
            ViewGroup.LayoutParams params = et.getLayoutParams();
            et.setSingleLine(true);

            updateWithDictionary(et, dic);
            et.setMinimumHeight(params.height);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            et.setLayoutParams(params);
            // With the save flag set, the last value saved under this identity is restored from
            // SharedPreferences; getKeyDic writes it back.
            if (et.getTag(R.id.save) != null) {
                String value = SharedPreferencesUtil.getSetting(mContext, (String) dic.get("identity"));
                if (value != null) {
                    et.setText(value);
                }
            }
            if (editTextRightBtnListener != null) {
                et.setListener(editTextRightBtnListener);
            }

            mKeyDic.put((String) dic.get("identity"), et);
        }
        return view;
    }

    /**
     * Multi-line variant of the edit field: top-left gravity and at most 5 lines. Here the params
     * are read after configuration; the configured height becomes the minimum, and the height then
     * wraps content.
     */
    private void doTextView(ViewGroup parentView, Map<String, Object> dic) {
        HCEditText et = (HCEditText) LayoutInflater.from(mContext).inflate(R.layout.hc_edittext, null);
        parentView.addView(et);
        et.setPadding(getPxValue(6), -1, -1, -1);
        et.setGravity(Gravity.LEFT | Gravity.TOP);
        updateWithDictionary(et, dic);
        ViewGroup.LayoutParams params = et.getLayoutParams();
        et.setSingleLine(false);
        et.setMinimumHeight(params.height);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        et.setLayoutParams(params);
        et.setMaxLines(5);
        if (editTextRightBtnListener != null) {
            et.setListener(editTextRightBtnListener);
        }
        mKeyDic.put((String) dic.get("identity"), et);

    }



    /**
     * Call with the tree the fields were built in: each registered identity must be found there as
     * a TextView. The first loop saves the text of every field flagged save, reading the flag from
     * the view found by tag and the text from the registered view. The second loop builds identity
     * to text, and mButtonKeyDic is merged last, replacing clashing keys.
     */
    public Map<String, String> getKeyDic(View convertView) {

        Set<String> keys = mKeyDic.keySet();
        for (Iterator iterator = keys.iterator();iterator.hasNext();) {
            String identity = (String)iterator.next();
            TextView textView = (TextView)convertView.findViewWithTag(identity);

            if (textView.getTag(R.id.save) != null) {
                SharedPreferencesUtil.setSetting(mContext, identity, mKeyDic.get(identity).getText().toString());
            }
        }
        Map<String, String> dataParams = new HashMap<String,String>();
        keys = mKeyDic.keySet();
        for (Iterator iterator = keys.iterator();iterator.hasNext();) {
            String key = (String)iterator.next();
            dataParams.put(key, mKeyDic.get(key).getText().toString());
        }

        dataParams.putAll(mButtonKeyDic);
        return dataParams;

    }

    /**
     * Adds an HCImageView child and configures it through the HCImageView overload.
     */
    private void doImageView(ViewGroup parentView, Map<String, Object> dic) {
        HCImageView iv = new HCImageView(mContext);
        parentView.addView(iv);
        this.updateWithDictionary(iv, dic);

    }

    private void doImageViews(ViewGroup parentView, Map<String, Object> dic) {
        List<Object> list = (List<Object>) dic.get("imageViews");
        for (Object obj : list) {
            this.doImageView(parentView, (Map<String, Object>)obj);
        }
    }




    /**
     * Adds a RelativeLayout child and runs the full RelativeLayout step, children included. A text
     * value is then used as a background drawable name or URL, after the layout's own options.
     */
    private void doView(ViewGroup parentView, Map<String, Object> dic) {
        RelativeLayout layout = new RelativeLayout(mContext);
        parentView.addView(layout);
        this.updateWithDictionary(layout, dic);
        if (dic.containsKey("text")) {
            setBackgroundDrawable(layout, dic.get("text").toString());
        }


    }

    /**
     * Each entry of the views list must be a map and becomes its own RelativeLayout child.
     */
    private void doViews(ViewGroup parentView, Map<String, Object> dic) {
        List<Object> list = (List<Object>) dic.get("views");
        for (Object obj : list) {
            this.doView(parentView, (Map<String, Object>) obj);
        }
    }

    /**
     * Each entry must be a map; every created field is registered in mKeyDic by doTextField.
     */
    private void doTextFields(ViewGroup parentView, Map<String, Object> dic) {
        List<Object> list = (List<Object>) dic.get("textFields");
        for (Object obj : list) {
            this.doTextField(parentView, (Map<String, Object>) obj);
        }
    }


}
