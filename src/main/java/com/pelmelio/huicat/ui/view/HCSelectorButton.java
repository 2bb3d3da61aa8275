/*
 * A button that adds itself to the given parent, styles itself from a view map through the view
 * factory, and shows the names of the items selected for a type as its label. setType, or setData
 * with a "type" key, queries the item factory and rebuilds the label text. The label is the
 * TextView most recently added through addView(View); without one the query still runs, including
 * its delete, but nothing is shown.
 */
package com.pelmelio.huicat.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmelio.huicat.R;
import com.pelmelio.huicat.common.db.resume.HCMItem;
import com.pelmelio.huicat.common.db.resume.HCMItemFactory;
import com.pelmelio.huicat.ui.factory.HCViewFactory;
import com.pelmelio.huicat.utils.Utils;
import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HCSelectorButton extends HCButton{
	private String type = null;
	private TextView label = null;
	private HCViewFactory factory= null;
	private HCMItemFactory itemFactory = null;
	private Map<String,Object> viewMap = null;
	
	public HCSelectorButton(Context ctx, HCViewFactory factory, HCMItemFactory itemFactory,Map<String,Object> viewMap, ViewGroup parent ) {
		super(ctx);
		this.factory = factory;
		this.itemFactory= itemFactory;
		this.viewMap = viewMap;
		parent.addView(this);
		initView();
	}
	
	/**
	 * Runs after the view has joined its parent. Styling is skipped when factory is null.
	 */
	private void initView(){
		setCheckedAble(false);
		if (factory != null ){
			factory.updateWithDictionary(this, viewMap);
		}
	}
	
	public void setType(String type){
		this.type = type;
		queryData();
	}
	
	/**
	 * Needs a non-null factory and data. The type is trimmed before the query, so " city " queries
	 * "city".
	 */
	public void setData(Map<String,Object> data){
		factory.updateWithDictionary((HCButton)this, data);
		if ( data.containsKey("type") ){
			setType(data.get("type").toString().trim());
		}
	}
	
	private void queryData(){
		if  ( type != null ){
			List<HCMItem> entitys = null;
			// "moreConditions" gathers other types. Each of its unselected items (state false)
			// names a type by identity, and the label lists the selected items of all those types
			// together.
			if  ( type.equalsIgnoreCase("moreConditions") ){
				List<HCMItem> items = itemFactory.getSelectedArrayFromTypeAndState(type, false);
				entitys = new ArrayList<HCMItem>();
				for  ( HCMItem item : items ){
					if  ( !Utils.isEmptyStr(item.getIdentity()) ){
						entitys.addAll(itemFactory.getSelectedArrayFromType(item.getIdentity()));
					}
				}
			}else{
				// For any other type, the "moreConditions" record with this type as its identity
				// is deleted before the type's own selected items are read.
				itemFactory.deleteItemWithIdentity(type, "moreConditions");
				entitys = itemFactory.getSelectedArrayFromType(type);
			}
			if ( label != null ){
				setLabelText(entitys);
			}
		}
	}
	
	/**
	 * A null or empty list shows the "all" string. Otherwise each item's JSON "name" is joined
	 * with commas. The comma test uses the list index, so names A and B followed by an item with
	 * no name give "A,B,".
	 */
	private void setLabelText(List<HCMItem> entitys){
		if ( entitys == null || entitys.size() == 0 ){
			label.setText(R.string.all);
		}else{
			StringBuilder builder = new StringBuilder();
			for (int i= 0; i < entitys.size(); i++){
				HCMItem item = entitys.get(i);
				if  ( item.getJsonData() == null 
						|| item.getJsonData().length == 0){
					continue;
				}
				// The bytes are decoded with the platform charset and parsed as a JSON object;
				// items with no data were skipped above.
				Map<String,Object> json = (Map<String,Object>)JSON.parse(new String(item.getJsonData()));
				if  ( json.get("name") != null ){
					builder.append(json.get("name").toString());
					if ( i < entitys.size() - 1){
						builder.append(",");
					}
				}
			}
			label.setText(builder);
		}
	}
	
	/**
	 * Only the one-argument addView is overridden. Each TextView added here replaces the label, so
	 * the last one wins.
	 */
	@Override
	public void addView (View child){
		if  (child instanceof TextView){
			label = (TextView)child;
		}
		super.addView(child);
	}
}
