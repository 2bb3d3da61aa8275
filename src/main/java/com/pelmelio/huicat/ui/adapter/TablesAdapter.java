/*
 * Shows a list of rows, where each row is a map whose "cellIdentity" picks a view description from
 * viewData. getView builds that description through HCViewFactory into a nested RelativeLayout,
 * fills it with the row map, and adds an HCRatingBar when the description has a "ratingBar" entry.
 * One listener serves every rating bar. It reads each bar's tags to find the row, writes the new
 * rating into that row map and back into mCellData, and passes both callbacks on to an optional
 * OnRatingChangingListener. setViewData must be called before rows are drawn, because getView
 * looks the descriptions up there.
 */
package com.pelmelio.huicat.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.pelmelio.huicat.R;
import com.pelmelio.huicat.ui.factory.HCViewFactory;
import com.pelmelio.huicat.ui.view.HCRatingBar;
import com.pelmelio.huicat.ui.view.HCRatingBar.OnRatingBarChangeListener;
import com.pelmelio.huicat.utils.ColorUtil;
import com.pelmelio.huicat.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TablesAdapter extends BaseAdapter{
    private Context mContext = null;
    /**
     * Maps a cellIdentity string to the view description map for rows of that kind; setViewData
     * replaces the whole map.
     */
    private Map<String,Object> viewData =null;
    /**
     * Each element is cast to Map<String,Object> in getView and getItemViewType, so callers must
     * supply row maps.
     */
    private List<Object> mCellData = null;
    private Map<Integer,Map<String,Object>> viewMap = null;

    private HCViewFactory factory=null;
    private OnClickListener clickListener = null;


    /**
     * The click listener goes into the factory built here, so views the factory creates for rows
     * report clicks to it. The empty collections make getCount return 0 before any data is set.
     */
    public TablesAdapter(Context ctx,OnClickListener l){
        this.mContext = ctx;
        viewMap = new HashMap<Integer, Map<String,Object>>();
        mCellData = new ArrayList<Object>();
        viewData = new HashMap<String, Object>();

        this.clickListener = l;
        factory = new HCViewFactory(mContext, clickListener);

    }

    public void setViewData(Map<String,Object> views){
        this.viewData = views;
    }


    /**
     * The old list is cleared before being replaced, so a list passed to an earlier setData call
     * is emptied too; the same list passed again is kept.
     */
    public void setData(List<Object> data){
        if (this.mCellData != data) this.mCellData.clear();
        this.mCellData = data;
    }

    /**
     * Adds to whichever list the last setData call installed, so that caller-owned list grows as
     * well.
     */
    public void appendData(List<Object> data){
        this.mCellData.addAll(data);
    }


    @Override
    public int getCount() {
        // setData may install null, which is counted as an empty list.
        return mCellData != null ? mCellData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    /**
     * Stored listener gets both rating callbacks; when it is null the adapter still updates its
     * own row data.
     */
    public void setOnRatingbarChangeListener(OnRatingChangingListener l) {
    	onRatingChangingListener = l;
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public int getItemViewType(int position) {
        // A row with no map, or no "cellIdentity", gets -1; otherwise rows with equal identity
        // text share a type. For example, every row whose identity is "title" gets
        // "title".hashCode().
        Map<String,Object> cellObject = (Map<String, Object>) mCellData.get(position);
        if(cellObject == null) return -1;
        if(cellObject.get("cellIdentity") == null) return -1;
        return cellObject.get("cellIdentity").toString().hashCode();
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        Map<String,Object> data = (Map<String, Object>) mCellData.get(position);

        // A row must contain "cellIdentity"; it selects both the description and the tag that
        // decides reuse.
        String cellIdentity = data.get("cellIdentity").toString();
        
        // Null when viewData has no entry for this identity; that null is passed on to the factory
        // unchanged.
        Map<String,Object> aViewData = (Map<String,Object>)viewData.get(cellIdentity) ;

        // The outer view's tag records which identity it was built for. A fresh view, or a
        // recycled one built for another identity, is rebuilt from the description; a matching one
        // is reused as it is.
        if(convertView==null)
        {
        	
        	convertView = new RelativeLayout(mContext);
        	convertView.setTag(cellIdentity);
            // The inner layout holds the factory-built views, and the outer layout may also hold a
            // rating bar beside it.
            RelativeLayout inView = new RelativeLayout(mContext);
            inView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            ((RelativeLayout) convertView).addView(inView);// block edittext handle onclick event 
            factory.updateWithDictionary(inView, aViewData);
    
        }
        else if(!convertView.getTag().toString().equals(cellIdentity))
        {
        	convertView = new RelativeLayout(mContext);
        	convertView.setTag(cellIdentity);
            RelativeLayout inView = new RelativeLayout(mContext);
            inView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            ((RelativeLayout) convertView).addView(inView);// block edittext handle onclick event 
            factory.updateWithDictionary(inView, aViewData);
        }

        // A rating bar is added on every call; a reused view first drops the bar of the row it
        // showed before, so the row has one bar, tagged with this row's data and position.
        if (aViewData != null && aViewData.get("ratingBar") != null) {
        	// The "identity" of this description is both the rating bar's view tag, used to find
        	// and remove it, and the key under which the rating is stored in the row map.
        	Map<String, Object> ratingViewData = (Map)aViewData.get("ratingBar");
        	((ViewGroup)convertView).removeView(convertView.findViewWithTag(ratingViewData.get("identity")));
        	addRatingBar((ViewGroup)convertView, ratingViewData, data, position);
        }
        
        // Reset on every call so a reused view does not keep another background.
        convertView.setBackgroundResource(R.color.white);

        // Fills the views built from the description with this row's values.
        factory.setData(convertView, data);
        
        // Only rows whose description produced a view tagged "rightImage" get the arrow handling.
        View im = convertView.findViewWithTag("rightImage");
        if(im!=null)
        {
	        // The right arrow is hidden when "nextIdentity" is absent or empty, and shown otherwise,
	        // so a recycled row does not keep the arrow state of the row it showed before.
	        if(data.containsKey("nextIdentity") && Utils.isEmptyStr(data.get("nextIdentity").toString())  || !data.containsKey("nextIdentity"))
	        {
	           im.setVisibility(View.GONE);
	        }
	        else im.setVisibility(View.VISIBLE);
        }
        return convertView;
    }
    
    /**
     * One listener for all rating bars; the tags set in addRatingBar tell it which parent view,
     * description, row map and position a bar belongs to.
     */
    private OnRatingBarChangeListener onRatingBarChangeListener = new OnRatingBarChangeListener() {
		
		@Override
		public void onRatingChanging(HCRatingBar ratingBar, String rating) {
			if (onRatingChangingListener != null) onRatingChangingListener.onRatingChanging(ratingBar, rating);
		}
		
    	@Override
    	public void onRatingChanged(HCRatingBar ratingBar, String rating,
    			boolean fromUser) {
    		// The parent is the outer row view the bar was added to, so setData below reaches that
    		// row's views.
    		ViewGroup parentView = (ViewGroup)ratingBar.getTag("parentView".hashCode());
    		Map<String,Object> ratingData = new HashMap<String,Object>();
    		Map<String, Object> ratingViewData = (Map)ratingBar.getTag("viewData".hashCode());
    		// With "ratingAction" "score" and rating "4", the map becomes {score: "4"}, so row
    		// views bound to "score" show 4; with no ratingAction it stays empty.
    		if (ratingViewData.get("ratingAction") != null) ratingData.put(ratingViewData.get("ratingAction").toString(), rating);
    		factory.setData(parentView, ratingData);
    		if (onRatingChangingListener != null) onRatingChangingListener.onRatingChanged(ratingBar, rating, fromUser);
    		// The row map captured when the bar was added; the rating is stored under the bar's
    		// identity, for example star = "4", so a redrawn row shows it again.
    		Map<String, Object> data = (Map)ratingBar.getTag("ratingData".hashCode());
    		data.put(ratingViewData.get("identity").toString(), rating);
    		// The position was stored as an Integer tag and is read back through its text.
    		int position = Integer.parseInt(ratingBar.getTag("position".hashCode()).toString());
    		// Removing and inserting at the same index keeps the list size and puts the updated
    		// map back in the row's slot.
    		mCellData.remove(position);
    		mCellData.add(position, data);
    	}
	};
	
	private void addRatingBar(ViewGroup parentView, Map<String, Object> dic, Map<String, Object> data, int position) {
		HCRatingBar rb = new HCRatingBar(mContext);
		// The color text is lowercased before ColorUtil parses it.
		if (dic.containsKey("color")) rb.setRatingColor(ColorUtil.getInstance().parseColor(dic.get("color").toString().toLowerCase()));
		if (onRatingBarChangeListener != null) rb.setOnRatingbarChangeListener(onRatingBarChangeListener);
		parentView.addView(rb);
		factory.updateWithDictionary((View) rb, dic);
		// These four tags are what onRatingChanged reads back; the row map is held by reference,
		// so changes to it reach mCellData.
		rb.setTag("parentView".hashCode(), parentView);
		rb.setTag("viewData".hashCode(), dic);
		rb.setTag("ratingData".hashCode(), data);
		rb.setTag("position".hashCode(), position);
	}

	/**
	 * Implemented by callers and registered through setOnRatingbarChangeListener. onRatingChanged
	 * fires after the row's views get the new value and before the row map is updated.
	 */
	public interface OnRatingChangingListener {
		// 改变中回调
		public void onRatingChanging(HCRatingBar ratingBar, String rating);
		// 改变后回调
		public void onRatingChanged(HCRatingBar ratingBar, String rating, boolean fromUser);
	}
	
	//定义接口对象
	private OnRatingChangingListener onRatingChangingListener;
}
