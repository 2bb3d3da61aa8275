/*
 * Builds a menu dialog in code: a fixed-width panel with a title, a divider line and a ListView.
 * setContentData hands a list of row maps to an inner adapter. Each row shows its "text", is
 * tagged with its "identity", "alert" and "position" values, and gets the row map passed through
 * HCViewFactory.setAction. Only the one-argument constructor builds the views; after the themed
 * constructor, the setters find no views and leave the display unchanged.
 */
package com.pelmelio.huicat.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmelio.huicat.R;
import com.pelmelio.huicat.ui.factory.HCViewFactory;
import com.pelmelio.huicat.utils.DensityUtil;

import java.util.List;
import java.util.Map;

public class MenusDialog extends Dialog
{
	/**
	 * Stored, but clicks reach the caller through the ListView, which is given the same listener.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = null;
	private ViewGroup contentLayout=null;
	private TextView titleTextView=null;
	private ListView contentListview = null;
	private  ContentListAdapter adapter = null;
	private CharSequence title = null;
	private List<Object> data = null;
	private Context mContext = null;
	private ViewGroup convertView = null;
	
	/**
	 * The themed constructor runs first with mContext still null, so the context is stored before
	 * initDialog, which needs it.
	 */
	public MenusDialog(Context context)
	{
		this(context,R.style.MenusDialog);
		mContext = context;
		initDialog();
	}
	
	public  MenusDialog(Context context, int theme)
	{
		super(context, theme);
	}
	
    private void initDialog(){
    	
    	convertView = new RelativeLayout(mContext);
    	setContentView(convertView);
    	
    	contentLayout = new RelativeLayout(mContext);
    	convertView.addView(contentLayout);
    	
    	RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams)contentLayout.getLayoutParams();
    	// Both values go through DensityUtil.getPx: 11 for each side margin and 240 for the panel
    	// width.
    	int sideMargin = DensityUtil.getPx(11);
    	contentParams.setMargins(sideMargin, 0, sideMargin, 0);
    	contentParams.width = DensityUtil.getPx(240);
    	contentLayout.setLayoutParams(contentParams);
    
    	initTitleView();
    	
    	initContentListView();
    }
    

    private void initTitleView()
    {
    	// Title, divider and list have no layout rules, so they are stacked by top margins. The
    	// title is 58 converted high, the divider starts at 58 and is 4 pixels high, and the list
    	// starts at 58 + 4.
    	int titleViewHeight = DensityUtil.getPx(58);
    	
    	titleTextView = new TextView(mContext);
    	contentLayout.addView(titleTextView);
    	
    	RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams)titleTextView.getLayoutParams();
    	titleParams.setMargins(DensityUtil.getPx(11), 0, DensityUtil.getPx(11), 0);
    	titleTextView.setLayoutParams(titleParams);
    	
    	// Written into the params object already set on the view, which the view keeps using.
    	titleParams.height = titleViewHeight;
    	
    	titleTextView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
    	titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.getPx(20));
    	titleTextView.setTextColor(mContext.getResources().getColor(R.color.mygreen));
    	
    	View divideView = new View(mContext);
    	contentLayout.addView(divideView);
    	
    	RelativeLayout.LayoutParams divideParams = (RelativeLayout.LayoutParams)divideView.getLayoutParams();
    	divideParams.height = 4;
    	divideParams.setMargins(0, titleViewHeight, 0, 0);
    	divideView.setLayoutParams(divideParams);
    	divideView.setBackgroundColor(mContext.getResources().getColor(R.color.mybackground));
    }
    
    private void initContentListView()
    {
    	// Adds the divider's 4 pixels so the list begins just below it.
    	int titleViewHeight = DensityUtil.getPx(58)+4;
    	contentListview = new ListView(mContext);
    	contentListview.setDivider(new ColorDrawable(mContext.getResources().getColor(R.color.mybackground)));
    	contentListview.setDividerHeight(2);
    	contentListview.setVerticalScrollBarEnabled(false);
    	contentLayout.addView(contentListview);
    	
    	RelativeLayout.LayoutParams listViewParams = (RelativeLayout.LayoutParams)contentListview.getLayoutParams();
    	listViewParams.setMargins(0, titleViewHeight, 0, 0);
    	contentListview.setLayoutParams(listViewParams);
    	// A transparent selector leaves the row background selector set in getView to show the
    	// press state.
    	contentListview.setSelector(new ColorDrawable(0x00000000));
    }
    
    public void setTittle(CharSequence title){
    	
    	if(titleTextView!=null)
    	{
    		titleTextView.setText(title);
    	}
    }
    /**
     * The first call creates the adapter and attaches it if the list has none. Later calls swap
     * the list and redraw. Before the first call the list shows no rows.
     */
    public void setContentData(List<Object> data)
    {
    	if(adapter == null)
    	{
	    	adapter = new ContentListAdapter(data);
	    	if(contentListview !=null)
	    	{
	    		if(contentListview.getAdapter() == null)
	    			contentListview.setAdapter(adapter);
	    		else
	    		{
	    			adapter.setData(data);
	    			adapter.notifyDataSetChanged();
	    		}
	    	}
    	}
    	else
    	{
    		adapter.setData(data);
    		adapter.notifyDataSetChanged();
    	}
    }
    
    /**
     * Applied to the ListView immediately, so calling it before or after setContentData both work.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener)
    {
    	this.onItemClickListener = itemClickListener;
    	if(contentListview!=null)
    	{
    		contentListview.setOnItemClickListener(itemClickListener);
    	}
    }
    
    /**
     * Each row is a RelativeLayout whose only child is the TextView, which is how a reused row
     * finds its text view again.
     */
    private class ContentListAdapter extends BaseAdapter
    {
    	private int textMargin = 0;
    	private int textHeight = 0;
    	private List<Object> data = null;
    	private HCViewFactory factory = null;
    	public ContentListAdapter(List<Object> data)
    	{
    		factory = new HCViewFactory(mContext,null);
    		this.data=data;
    		textMargin = DensityUtil.getPx(11);
    		textHeight = DensityUtil.getPx(43);
    	}
    	@Override
    	public int getCount() {
    		return data!=null ? data.size() : 0;
    	}
    	
    	public void setData(List<Object> data)
		{
			this.data=data;
		}
    	
    	@Override
    	public Object getItem(int position) {
    		return null;
    	}
    	
    	@Override
    	public long getItemId(int position) {
    		// The id equals the position, so the item click listener gets the same number twice.
    		return position;
    	}
    	@SuppressWarnings("unchecked")
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		
    		// Each element must be a map with a non-null "text".
    		Map<String, Object> textData = (Map<String, Object>) data.get(position);
    		TextView tv= null;
    		if(convertView == null)
    		{
    			convertView = new RelativeLayout(mContext);
    			
    			tv = new TextView(mContext);
    			((ViewGroup) convertView).addView(tv);
    			
    			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)tv.getLayoutParams();
    			rlp.setMargins(textMargin, 0, textMargin, 0);
    			rlp.height = textHeight;
    			tv.setLayoutParams(rlp);
    			
    			tv.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
    			tv.setTextColor(Color.BLACK);
    			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.getPx(16));
    		}
    		else
    		{
    			tv = (TextView)((ViewGroup)convertView).getChildAt(0);
    		}
    		
    		convertView.setBackgroundResource(R.drawable.list_default_selector);
    		// Tags are written only when the key is present, so a reused row keeps an earlier
    		// row's value for a key this row lacks.
    		if(textData.get("identity")!=null) convertView.setTag(textData.get("identity"));
    		if(textData.get("alert")!=null) convertView.setTag("alert".hashCode(),textData.get("alert"));
    		// The row's "position" value is stored under the "targetPosition" tag key.
    		if(textData.get("position")!=null) convertView.setTag("targetPosition".hashCode(),textData.get("position"));
    	    // The whole row map goes to the factory with the row view, in addition to the tags set
    	    // above.
    	    factory.setAction(convertView, textData);
    		tv.setText(textData.get("text").toString());
    		
    		return convertView;
    	}
    }
}
