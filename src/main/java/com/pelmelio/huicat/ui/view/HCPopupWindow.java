/*
 * Builds a dropdown menu that sits under an anchor view: a small arrow, then a content box holding
 * a ListView of cells and a vertical column of footer buttons. The constructor takes the cell and
 * button lists out of the data map and loads layout settings from a bundled JSON asset.
 * createPopupWindow then runs initViewSize, which measures the widest label and the list and
 * footer heights before any child view exists, and positions the box from those numbers. A tap on
 * a row or button passes the tapped view to the caller's listener and hides the whole view with
 * GONE, as does a touch that no child consumes.
 */
package com.pelmelio.huicat.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmelio.huicat.Global.Global;
import com.pelmelio.huicat.R;
import com.pelmelio.huicat.ui.adapter.PopupWindowAdapter;
import com.pelmelio.huicat.ui.factory.HCViewFactory;
import com.pelmelio.huicat.utils.ColorUtil;
import com.pelmelio.huicat.utils.DensityUtil;
import com.pelmelio.huicat.utils.FileUtil;

import java.util.List;
import java.util.Map;

/**
 * PopUpWindow实现，类似弹出一个选择菜单
 */
public class HCPopupWindow extends RelativeLayout {
    /**
     * Inner frame that holds both the arrow and the content box; it is right-aligned inside this
     * view.
     */
    private RelativeLayout popupWindow;//顶层frame
    private RelativeLayout popContentLayout = null;//内容图层
    private RelativeLayout popArrow = null;// 图层小箭头
    private View anchorView = null;// popupwindow锚点
    private int popArrow_width = 20;// 小箭头高宽
    private int popArrow_height = 10;
    /**
     * Stays -1 when no label config applies; getCreatedSize raises it to the widest measured row.
     */
    private int cellWidth = -1;// 每一行的宽度，需要根据内容计算
    private Map<String, Object> popViewData = null;// 弹出菜单配置
    private Map<String, Object> popData = null;// 弹出菜单数据源
    private Map<String, Object> popoverCellData = null;// poper cellView data
    private Map<String, Object> popoverHeaderCellData = null; // header cell data
    private Map<String, Object> popoverFooterButtonData = null;// button data
    /**
     * initViewSize adds the cell config height once per button, before the content box height is
     * set from it.
     */
    private int footerHeight = 0; // button height sum
    /**
     * Sum of row heights chosen by cell kind, possibly cut down so that the box fits within
     * maxContentLayoutHeight.
     */
    private int listViewHeight = 0;
    /**
     * Read from the cell config's label height; createFooterButtons adds it once per button.
     */
    private int footerItemHeight = 0;// 每个 button 的高度
    // 内容框的最大高度，超过时压缩 ListView 的高度
    private int maxContentLayoutHeight = DensityUtil.getPx(300);
    /**
     * Taken from popData "popoverCells"; each entry is a map that must hold cellIdentity and text.
     */
    private List<Object> popoverCellsData;
    private List<Object> popoverButtonsData;
    private HCViewFactory factory;
    private View.OnClickListener onClickListener;
    private Context mContext;

    /**
     * 构造函数
     *
     * @param context 上下文
     * @param anchorView 需要显示 PopupWindow 的锚点 View
     * @param popData 数据源
     * @param onClickListener 菜单项点击回调
     */
    public HCPopupWindow(Context context, View anchorView, Map<String, Object> popData,
                         View.OnClickListener onClickListener) {
        super(context);
        this.onClickListener = onClickListener;
        this.anchorView = anchorView;
        this.popData = popData;
        if (popData != null) {
            if (popData.get("popoverCells") != null) {
                this.popoverCellsData = (List<Object>) popData.get("popoverCells");
            }
            if (popData.get("popoverButtons") != null) {
                this.popoverButtonsData = (List<Object>) popData.get("popoverButtons");
            }
        }
        this.mContext = context;
        // Sizes and styles for plain cells, header cells and footer buttons come from this asset,
        // not from popData.
        popViewData = FileUtil.getInstance(context).getDicDataFromAsset("tables_popoverMenu.json");
        popupWindow = new RelativeLayout(context);
        // Added before createPopupWindow so that popupWindow.getLayoutParams() returns the
        // RelativeLayout params assigned by addView, which the later cast relies on.
        addView(popupWindow);
        // 转换为 pix 代码像素
        popArrow_width = DensityUtil.getPx(popArrow_width);
        popArrow_height = DensityUtil.getPx(popArrow_height);
        factory = new HCViewFactory(mContext, null);
        createPopupWindow();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that no child consumes hides the popup and is swallowed, so tapping outside
        // the content box dismisses it without reaching the views underneath.
        if(isShown())
        {
            setVisibility(GONE);
        }
        return true;
    }

    /**
     * 初始化PopupWindow
     */
    @SuppressWarnings("unchecked")
    private void createPopupWindow() {
        Object cellConfig = popViewData.get("popoerCell");
        Object footerButtonConfig = popViewData.get("footerButton");
        Object headerCellConfig = popViewData.get("headerCell");
        // All three configs must be present; otherwise only the empty frame is built.
        if (cellConfig != null && footerButtonConfig != null && headerCellConfig != null) {
            popoverCellData = (Map<String, Object>) cellConfig;
            popoverHeaderCellData = (Map<String, Object>) headerCellConfig;
            popoverFooterButtonData = (Map<String, Object>) footerButtonConfig;
            // Must run first, because the width, margins and heights below depend on the
            // cellWidth, footerHeight and listViewHeight that it fills in.
            initViewSize();
            // 设置底部button 高度
            if (popoverCellData.get("label") != null) {
                Map<String, Object> label = (Map<String, Object>) popoverCellData.get("label");
                if (label.get("height") != null) {
                    footerItemHeight = DensityUtil.getPx(label, "height");
                }
            }
            RelativeLayout.LayoutParams popupWindowParams = (RelativeLayout.LayoutParams) popupWindow.getLayoutParams();
            popupWindowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            popupWindow.setLayoutParams(popupWindowParams);
            createPopupArrow();
            popContentLayout = new RelativeLayout(mContext);
            popupWindow.addView(popContentLayout);
            RelativeLayout.LayoutParams popContentLayoutParams = (RelativeLayout.LayoutParams) popContentLayout.getLayoutParams();
            int leftMargin = 0;//内容的左边界
            if (cellWidth != -1) {
                //内容的总宽度只需要根据其内容确定
                popContentLayoutParams.width = cellWidth + DensityUtil.getPx(20);
                // 使内容区与锚点水平居中
                leftMargin = (int) (anchorView.getX() + anchorView.getWidth() / 2 - cellWidth / 2);
            }
            popContentLayoutParams.height = footerHeight + listViewHeight + DensityUtil.getPx(10);
            //内容的上边界
            int topMargin = popArrow_height + anchorView.getHeight();
            // 超出屏幕右侧时右对齐，超出左侧时左对齐
            int defaultMargin = DensityUtil.getPx(2);
            // Example on a 1080px screen: width 300 with leftMargin 900 gives 1200 > 1080, so the
            // box is pinned to the right edge, 2dp in; a negative leftMargin pins it to the left
            // edge instead.
            if (popContentLayoutParams.width + leftMargin > Global.getWidth()) {
                popContentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                popContentLayoutParams.setMargins(0, topMargin, defaultMargin, 0);
            } else if (leftMargin < 0) {
                popContentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                popContentLayoutParams.setMargins(defaultMargin, topMargin, 0, 0);
            } else {
                popContentLayoutParams.setMargins(leftMargin, topMargin, 0, 0);
            }
            popContentLayout.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.dropdown));
            popContentLayoutParams.addRule(RelativeLayout.BELOW, popArrow.getId());
            popContentLayout.setLayoutParams(popContentLayoutParams);
            // With an empty cell list no ListView is made, and because listViewHeight stays 0 the
            // footer starts at the top of the box.
            if (popoverCellsData != null && popoverCellsData.size() > 0) {
                createContentListView(popoverCellsData);
            }
            if (popoverButtonsData != null) {
                createFooterButtons(popoverButtonsData);
            }
        }
    }

    /**
     * 创建小箭头
     */
    private void createPopupArrow() {
        popArrow = new RelativeLayout(mContext);
        popArrow.setBackgroundDrawable(getResources().getDrawable(R.drawable.dropdown_top));
        popupWindow.addView(popArrow);
        RelativeLayout.LayoutParams popArrowParams = (RelativeLayout.LayoutParams) popArrow.getLayoutParams();
        popArrowParams.width = popArrow_width;
        popArrowParams.height = popArrow_height;
        // 固定右对齐则 rightMargin 由小箭头中心和右边界关系决定
        float rightMargin = Global.getWidth() - anchorView.getX() - anchorView.getWidth() / 2
                - popArrow_width / 2;
        //topMargin 由 anchorView 与小箭头关系决定
        float topMargin = anchorView.getHeight();
        // Keeps the arrow centred under the anchor while it is right-aligned. Example: with a
        // 1080px screen, anchor x=900, anchor width 80 and arrow width 40, the margin is
        // 1080-900-40-20=120.
        popArrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        popArrowParams.setMargins(0, (int) topMargin, (int) rightMargin, 0);
        popArrow.setLayoutParams(popArrowParams);
    }

    /**
     * 在contentLayout 中创建 ListView
     *
     * @param data 列表数据
     */
    private void createContentListView(List<Object> data) {
        ListView lv = new ListView(mContext);
        popContentLayout.addView(lv);
        RelativeLayout.LayoutParams lvParams = (RelativeLayout.LayoutParams) lv.getLayoutParams();
        // With no measured width, the ListView keeps the width assigned by addView.
        if (cellWidth != -1)
            lvParams.width = cellWidth;
        // When initViewSize has compressed listViewHeight, the rows past this height are reached
        // by scrolling.
        lvParams.height = listViewHeight;
        lv.setLayoutParams(lvParams);
        // A separator entry turns on dividers, with an optional colour and a height that defaults
        // to 1dp; without the entry the rows have no divider.
        if (popoverCellData.containsKey("separator")) {
            Map<String, Object> separator = (Map<String, Object>) popoverCellData.get("separator");
            if (separator.containsKey("color")) {
                ColorDrawable colorDrawable = new ColorDrawable(ColorUtil.getInstance().parseColor(separator.get("color").toString()));
                lv.setDivider(colorDrawable);
            }
            if (separator.containsKey("height")) {
                lv.setDividerHeight(DensityUtil.getPx(separator, "height"));
            } else {
                lv.setDividerHeight(DensityUtil.getPx(1));
            }
        } else {
            lv.setDividerHeight(0);
        }
        // The adapter receives the plain and header cell configs together with cellWidth, so rows
        // can be drawn at the same width that was measured for the box.
        PopupWindowAdapter adapter = new PopupWindowAdapter(mContext, popoverCellData, popoverHeaderCellData, data, cellWidth);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onClickListener != null) {
                    // The listener receives the row's view, not its position, so the caller must
                    // identify the item from the view.
                    onClickListener.onClick(view);
                }
                setVisibility(View.GONE);
            }
        });
    }

    /**
     * 在contentLayout中 创建按钮
     *
     * @param data 按钮数据
     */
    private void createFooterButtons(List<Object> data) {
        // 在 ListView 之下创建 footer 的图层
        int dividerHeight = 0;
        LinearLayout footerLayout = new LinearLayout(mContext);
        popContentLayout.addView(footerLayout);
        footerLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams paramsLayout = (RelativeLayout.LayoutParams) footerLayout.getLayoutParams();
        // The footer is placed under the list by a top margin equal to the list height, not by a
        // layout rule.
        paramsLayout.topMargin = listViewHeight;
        footerLayout.setLayoutParams(paramsLayout);
        // The divider line is added only when a list sits above the buttons; its 1dp is also added
        // to footerHeight.
        if (popoverCellsData != null && popoverCellsData.size() > 0) {
            // 列表与按钮之间的分隔线
            dividerHeight = DensityUtil.getPx(1);
            View line = new View(mContext);
            footerLayout.addView(line);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) line.getLayoutParams();
            params.height = dividerHeight;
            params.width = LayoutParams.MATCH_PARENT;
            line.setLayoutParams(params);
            line.setBackgroundColor(getResources().getColor(R.color.mybackground));
            footerHeight += dividerHeight;
        }
        for (Object obj : data) {
            RelativeLayout footerBtn = new RelativeLayout(mContext);
            footerBtn.setFocusable(true);
            footerBtn.setClickable(true);
            final Map<String, Object> viewDic = (Map<String, Object>) obj;
            footerLayout.addView(footerBtn);
            footerBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onClickListener != null) {
                        onClickListener.onClick(v);
                    }
                    setVisibility(View.GONE);
                }
            });

            // Buttons are styled with the same cell config as list rows, then filled from their
            // own data map.
            factory.updateWithDictionary(footerBtn, popoverCellData);
            factory.setData(footerBtn, viewDic);
            footerHeight += footerItemHeight;
            // 设置 badge
            String badge = null;
            if (viewDic.containsKey("badge")) {
                badge = viewDic.get("badge").toString();
            }
            // A missing badge or the string "0" shows no badge; any other value, such as "3", is
            // drawn as white text in a circle at the button's right edge.
            if (badge == null || badge.equals("0"))
                continue;
            TextView tv = new TextView(mContext);
            footerBtn.addView(tv);
            tv.setBackgroundResource(R.drawable.label_circle);
            tv.setMinWidth(DensityUtil.getPx(15));
            tv.setMinHeight(DensityUtil.getPx(20));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.getPx(10));
            tv.setText(badge);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(0xFFFFFFFF);
            tv.setSingleLine(true);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tv.getLayoutParams();
            // badge 右对齐
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            tv.setLayoutParams(lp);
        }
    }

    /**
     * 初始化 View 大小
     */
    private void initViewSize() {
        // 获取底部应占大小
        if (popoverButtonsData != null) {
            // Each button adds the cell config height to the footer and may widen cellWidth with
            // its label text.
            for (Object obj : popoverButtonsData) {
                Map<String, Object> buttonData = (Map<String, Object>) obj;
                footerHeight += DensityUtil.getPx(popoverCellData, "height");
                getCreatedSize(popoverCellData, buttonData);
            }
        }
        // 获取cellView 应占大小
        if (popoverCellsData != null && popoverCellsData.size() > 0) {
            String cellIdentity;
            for (Object obj : popoverCellsData) {
                Map<String, Object> cellData = (Map<String, Object>) obj;
                cellIdentity = cellData.get("cellIdentity").toString();
                // The cellIdentity prefix chooses the config: "popoer" rows use the cell config
                // and "header" rows use the header config. A cell with neither prefix adds no
                // height and no width.
                if (cellIdentity.startsWith("popoer")) {
                    getCreatedSize(popoverCellData, cellData);
                    listViewHeight += DensityUtil.getPx(popoverCellData, "height");
                }
                if (cellIdentity.startsWith("header")) {
                    getCreatedSize(popoverHeaderCellData, cellData);
                    listViewHeight += DensityUtil.getPx(popoverHeaderCellData, "height");
                }
            }
        }
        // 超过最大高度时压缩列表高度，列表可滚动
        if (footerHeight + listViewHeight > maxContentLayoutHeight)
            listViewHeight = Math.max(0, maxContentLayoutHeight - footerHeight);
    }


    /**
     * 根据 label 的文字和边距计算行宽，取最大值作为 cellWidth。
     * cellData 为布局配置，srcData 为该行数据
     */
    @SuppressWarnings("unchecked")
    private void getCreatedSize(Map<String, Object> cellData, Map<String, Object> srcData) {
        // Measures the text with the label's font size and no size limit. A config without a label
        // leaves cellWidth unchanged, and srcData must hold a text value.
        int currentWidth = 0;
        if (cellData.get("label") != null) {
            Map<String, Object> label = (Map<String, Object>) cellData.get("label");
            TextView tv = new TextView(mContext);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    DensityUtil.getPx(label, "fontSize"));
            tv.setText(srcData.get("text").toString());
            tv.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int measuredWidth = tv.getMeasuredWidth();
            // A measured width of zero, or one at least as wide as the screen, is dropped, so only
            // the paddings count for that row. Example: text 200px with left and right paddings of
            // 30 each gives 260.
            if (measuredWidth < Global.getWidth() && measuredWidth > 0) {
                currentWidth += measuredWidth;
            }
            if (label.get("left") != null) {
                currentWidth += DensityUtil.getPx(label, "left");
            }
            if (label.get("right") != null) {
                currentWidth += DensityUtil.getPx(label, "right");
            }
            if (currentWidth > cellWidth) {
                cellWidth = currentWidth;
            }
        }
    }
}
