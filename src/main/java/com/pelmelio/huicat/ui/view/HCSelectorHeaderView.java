/*
 * Header of a selector that shows the selected items as removable float buttons in a two-column
 * grid, plus a "count/max" text. The buttons are kept in a map keyed by item identity.
 * setFloatButtonViewData with a non-empty map must come first; until then addFloatButton does
 * nothing. Adding, removing or clearing buttons and setting the maximum each refresh the count
 * text. Tapping a button's remove area marks its item unselected and reports it to
 * OnItemRemovedListener without removing the button; removeFloatButton does that.
 */
package com.pelmelio.huicat.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmelio.huicat.R;
import com.pelmelio.huicat.common.db.resume.HCMItem;
import com.pelmelio.huicat.ui.factory.HCViewFactory;
import com.pelmelio.huicat.utils.DensityUtil;
import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HCSelectorHeaderView extends RelativeLayout{
	private String type = null;
	/**
	 * isFull compares this with the map size, so with the default 0 the header is full from the
	 * start.
	 */
	private int maxSelectedNum = 0;
	private HCViewFactory factory = null;
	private Map<String,Object> floatButtonViewData = null;
	private Map<String,Object> selectorViewData = null;
	private ViewGroup parentView = null;
	private Context mContext = null;
	private GridLayout floatBtnContainerView = null;
	/**
	 * One entry per item identity; the map size is the selected count shown in the header.
	 */
	private Map<String,FloatButton> floatBtnsList = new HashMap<String,FloatButton>();
	private TextView selectedNumberView = null;
	
	/**
	 * Only stores its arguments. It neither joins parentView nor builds the grid.
	 */
	public HCSelectorHeaderView( Context context, HCViewFactory factory, 
		ViewGroup parentView,   Map<String,Object> selectorViewData){
		super(context);
		mContext = context;
		this.factory = factory;
		this.selectorViewData = selectorViewData;
		this.parentView = parentView;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public int getMaxSelectedNum() {
		return maxSelectedNum;
	}

	public void setMaxSelectedNum(int maxSelectedNum) {
		this.maxSelectedNum = maxSelectedNum;
		setSelectedText();
	}

	/**
	 * True once the count reaches the maximum, for example three buttons with a maximum of 3.
	 */
	public boolean isFull(){
		return maxSelectedNum <= floatBtnsList.size();
	}
	
	private OnItemRemovedListener onItemRemovedListener ;
	public void setOnItemRemovedListener( OnItemRemovedListener l ){
		this.onItemRemovedListener = l;
	}
	
	public void setFloatButtonViewData(Map<String,Object> floatButtonViewData){
		this.floatButtonViewData = floatButtonViewData;
		initFloatButtonContainerView();
	}
	
	/**
	 * "top" and "left" are read as pixel margins and then removed from the map, so the factory
	 * styles each button later with the remaining keys only. "left" sets both the left and right
	 * margins. The params cast holds because addView has just given the grid RelativeLayout
	 * params.
	 */
	public void initFloatButtonContainerView(){
		if  ( floatButtonViewData == null || floatButtonViewData.size() == 0){
			return;
		}
		floatBtnContainerView = new GridLayout(mContext);
		addView(floatBtnContainerView);
		LayoutParams params =  (LayoutParams) floatBtnContainerView.getLayoutParams();
		if  ( floatButtonViewData.containsKey("top")){
			params.topMargin = DensityUtil.getPx(floatButtonViewData, "top");
			floatButtonViewData.remove("top");
		}
		if  ( floatButtonViewData.containsKey("left")){
			params.leftMargin = params.rightMargin = DensityUtil.getPx(floatButtonViewData, "left");
			floatButtonViewData.remove("left");
		}
		params.width =  LayoutParams.MATCH_PARENT;
		params.bottomMargin = DensityUtil.getPx(5);
		// Two columns; addFloatButton sets left or right gravity for each new button in turn.
		floatBtnContainerView.setColumnCount(2);
	}
	
	public void addFloatButton(HCMItem item){
		if  ( floatBtnContainerView == null ){
			return;
		}
		FloatButton floatBtn = new FloatButton(mContext, item);
		floatBtnContainerView.addView(floatBtn);
		// The view data styles the whole button, and its "label" entry, if present, must itself be
		// a map; it styles the button's text.
		factory.updateWithDictionary((View)floatBtn, floatButtonViewData);
		if  ( floatButtonViewData.containsKey("label")){
			factory.updateWithDictionary(floatBtn.textView, (Map<String,Object>)floatButtonViewData.get("label"));
		}
		floatBtn.removeBtn.setOnClickListener(onRemoveBtnClickListener);
		floatBtnsList.put(item.getIdentity(), floatBtn);
		GridLayout.LayoutParams params =  (GridLayout.LayoutParams)floatBtn.getLayoutParams();
		// Gravity follows the map size after insertion: the first button (size 1) goes left, the
		// second (size 2) right, the third left again.
		if  ( floatBtnsList.size()%2 == 0 ){
			params.setGravity(Gravity.RIGHT);
		}else{
			params.setGravity(Gravity.LEFT);
		}
		floatBtn.setLayoutParams(params);
		// The text stays empty when the item has no JSON data or no "name" key.
		if  ( item.getJsonData() != null && item.getJsonData().length > 0 ){
			Map<String,Object> jsonData = (Map<String,Object>)JSON.parse(new String(item.getJsonData()));
			if  ( jsonData.containsKey("name")){
				floatBtn.textView.setText(jsonData.get("name").toString());
			}
		}
		setSelectedText();
	}
	
	/**
	 * The count view is looked up by the tag "selectNumber" among this view's descendants and
	 * cached once found. Before it exists nothing is written. With 2 buttons and a maximum of 5 it
	 * shows "2/5".
	 */
	public void setSelectedText(){
		if  ( selectedNumberView == null 
				&& findViewWithTag("selectNumber") != null )
		{
			selectedNumberView = (TextView)findViewWithTag("selectNumber");
		}
		if  ( selectedNumberView != null ){
			selectedNumberView.setText(floatBtnsList.size() + "/" + maxSelectedNum);
		}
	}
	
	/**
	 * An unknown identity leaves the grid untouched, but the count is still refreshed.
	 */
	public void removeFloatButton(HCMItem item){
		if  ( floatBtnsList.containsKey(item.getIdentity()) ){
			floatBtnContainerView.removeView(floatBtnsList.get(item.getIdentity()));
			floatBtnsList.remove(item.getIdentity());
		}
		setSelectedText();
	}
	
	/**
	 * Views are removed while iterating and the map is emptied afterwards; removing map entries
	 * inside the loop would break the key iterator.
	 */
	public void clearFloatButton(){
		Iterator<String> iterator = floatBtnsList.keySet().iterator();
		while( iterator.hasNext() ){
			String key = iterator.next();
			floatBtnContainerView.removeView(floatBtnsList.get(key));
		}
		floatBtnsList.clear();
		setSelectedText();
	}
	
	public Set<String> getFloatButtonsKey(){
		// Returns the map's live key set, which changes as buttons are added or removed.
		return floatBtnsList != null?floatBtnsList.keySet():null;
	}
	
	public HCMItem getSelectedItemByIdentity(String identity){
		return floatBtnsList.get(identity) != null?
				floatBtnsList.get(identity).item:null;
	}
	
	/**
	 * The item comes from the tag that FloatButton.init set on the remove button under the hash of
	 * "HCMItem". Without a listener, the item is not unselected either.
	 */
	private OnClickListener onRemoveBtnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if  ( v.getTag("HCMItem".hashCode()) != null && onItemRemovedListener != null){
				HCMItem item = (HCMItem)v.getTag("HCMItem".hashCode());
				item.setSelected(false);
				onItemRemovedListener.onItemRemoved(item);
			}
		}
	};

	/**
	 * Text on the left, with a transparent remove button to its right that fills the rest, so a
	 * tap anywhere beside the text removes the item.
	 */
	class FloatButton extends RelativeLayout{
		public Button removeBtn = null;
		public TextView textView = null;
		public HCMItem item;
		
		public FloatButton(Context context,HCMItem item) {
			super(context);
			this.item = item;
			init(context);
		}
		
		private void init(Context context){
			textView = new TextView(context);
			textView.setTextColor(this.getResources().getColor(R.color.myblack));
			addView(textView);
			textView.setId(R.id.float_text);
			removeBtn = new Button(context);
			addView(removeBtn);
			LayoutParams btnParams = (LayoutParams)removeBtn.getLayoutParams();
			// The text view's id must be set before this rule can refer to it.
			btnParams.addRule(RelativeLayout.RIGHT_OF,textView.getId());
			btnParams.height = LayoutParams.MATCH_PARENT;
			btnParams.width = LayoutParams.MATCH_PARENT;
			removeBtn.setLayoutParams(btnParams);
			removeBtn.setBackgroundColor(Color.TRANSPARENT);
			if  ( item != null ){
				removeBtn.setTag("HCMItem".hashCode(), item);
			}
		}
	}
	
	public interface OnItemRemovedListener{
		public void onItemRemoved(HCMItem item);
	}
}
