/*
 * Builds a dialog from the d_alert layout and a data map. "title" and "message" fill the text
 * views; a "view" description is built into the center area by HCViewFactory; "cancelButton" and
 * "otherButton" set up the two buttons. Any part whose data is missing is hidden. A button click
 * attaches the center area's key values to the button's action map, calls the caller's listener if
 * it is still reachable, then dismisses the dialog.
 */
package com.pelmelio.huicat.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmelio.huicat.R;
import com.pelmelio.huicat.ui.factory.HCViewFactory;
import com.pelmelio.huicat.utils.ColorUtil;
import com.pelmelio.huicat.utils.DensityUtil;
import com.pelmelio.huicat.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class AlertDialog extends Dialog {
	private Activity mContext = null;
	private Button btn_cancel = null;
	private Button btn_confirm = null;
	private Map<String, Object> data = null;
	/**
	 * Held weakly, so the dialog does not keep the listener alive; once the listener is gone, a
	 * click only dismisses.
	 */
	private WeakReference onClickListener = null;
	private TextView msgText = null;
	private RelativeLayout centerLayout=null;
	private LinearLayout bottomLayout=null;
	private TextView titleText=null;
	/**
	 * Created only when the data has a "view" entry; the button click checks it for null.
	 */
	HCViewFactory factory=null;
	
	public AlertDialog(Activity parent,Map<String, Object> data,View.OnClickListener l){
		super(parent,R.style.MenusDialog);
		this.mContext = parent;
		this.data  = data;
		this.onClickListener = new WeakReference(l);
		initDialog();
	}
	
	/**
	 * The content view must be set first, because the lookups below search it. Each setup step
	 * tolerates a view the layout lacks.
	 */
	private void initDialog(){
		setContentView(R.layout.d_alert);
		
		btn_confirm = (Button)findViewById(R.id.alert_btn_confirm);
		btn_cancel = (Button)findViewById(R.id.alert_btn_cancel);
		msgText = (TextView)findViewById(R.id.alert_center_msg);
		titleText = (TextView)findViewById(R.id.alert_title);
		centerLayout = (RelativeLayout)findViewById(R.id.alert_center_layout);
		bottomLayout = (LinearLayout)findViewById(R.id.alert_bottom_layout);

		setupTitleView(data.get("title"));
		setupMsgText(data.get("message"));
		setupMsgView(data.get("view"));

		setupBottomButton();
		
	}

	private void setupTitleView(Object title){
		
		if(titleText!=null)
		{
			// A title of empty text is treated like a missing one and hidden. A message is hidden
			// only when null, so empty message text is still shown as blank.
			if(title !=null && !Utils.isEmptyStr(title.toString()))
			{
				titleText.setText(title.toString());
			}
			else
				titleText.setVisibility(View.GONE);
		}
	}
	private void setupMsgText(Object msg){
		if(msgText!=null)
		{
			if(msg == null)
				msgText.setVisibility(View.GONE);
			else
				msgText.setText(msg.toString());
		}
	}

	private void setupMsgView(Object viewData){
		
		// When present, "view" must be a map.
		if(viewData == null || centerLayout == null) return;
		Map<String,Object> viewDic = (Map<String,Object>)viewData;
		ViewGroup.LayoutParams params = centerLayout.getLayoutParams();
		if(viewDic.containsKey("width"))
		{
			// An explicit width also clears the padding, so the built content can use the full
			// width it was given.
			params.width = DensityUtil.getPx(viewDic, "width");
			centerLayout.setPadding(0, 0, 0, 0);
		}
		// The color is applied to the bottom button row, not the center area.
		if(viewDic.containsKey("backgroundColor"))
			bottomLayout.setBackgroundColor(ColorUtil.getInstance().parseColor(viewDic.get("backgroundColor").toString()));
		
		factory = new HCViewFactory(mContext,null);
		factory.updateWithDictionary(centerLayout, viewDic);
	}
	
	private void setupBottomButton(){
		
		Object cancelBtnData = data.get("cancelButton");
		Object confirmBtnData = data.get("otherButton");
		
		if(btn_cancel != null)
		{
			if(cancelBtnData != null)
				setupButton(btn_cancel, cancelBtnData);
			else
				btn_cancel.setVisibility(View.GONE);
		}
		
		if(btn_confirm != null)
		{
			if(confirmBtnData != null)
				setupButton(btn_confirm, confirmBtnData);
			else
				btn_confirm.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A String sets only the text. A Map sets the text from its "title" (empty when absent) and is
	 * kept as the button's action tag. Any other type keeps the layout's text.
	 */
	private void setupButton(Button btn,Object viewdata){
		if(viewdata == null) {}
		else {
			if(viewdata instanceof String) btn.setText(viewdata.toString());
			if(viewdata instanceof Map) {
				Object confirmText = ((Map<String,Object>)viewdata).get("title");
				btn.setText(confirmText ==null ? "" : confirmText.toString());
				btn.setTag("action".hashCode(), viewdata);
			}
		}
		
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Runs only for a button with an action map when the center area yields key
				// values. These are put into the action map under "params", for example params =
				// {name: "a"}, and later clicks overwrite that entry.
				if (v.getTag("action".hashCode()) != null && factory != null && factory.getKeyDic(centerLayout) != null) {
					Map<String, Object> actions = (Map)v.getTag("action".hashCode());
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("params", factory.getKeyDic(centerLayout));
					actions.putAll(params);
					v.setTag("action".hashCode(), actions);
				}
				if(onClickListener != null && onClickListener.get() != null)
				{
					((View.OnClickListener)onClickListener.get()).onClick(v);
				}
				// The dialog closes on every button click, whether or not a listener is reachable.
				dismiss();
			}
		});
	}

	public Button getCancelBtn(){
		return btn_cancel!=null ? btn_cancel : null;
	}
	
	public Button getConfirmBtn(){
		return btn_confirm !=null ? btn_confirm : null;
	}
	
	@Override
	public void show() {
		// Does nothing while the owning activity is finishing, so no window is added for an
		// activity that is going away.
		if (!mContext.isFinishing()) super.show();
	}

}
