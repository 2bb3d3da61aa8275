/*
 * A fixed-size, pill-shaped toggle built on HCButton. Its width is 1.6 times a 32-dp height, and
 * setLayoutParams enforces that size. Two round dots sit at the ends, and each checked change
 * swaps the background and the visible dot. The button registers itself as its own check listener
 * and passes each change on to the caller's listener. Checked shows the white bordered background
 * with the left dot; unchecked shows the color from setBackgroundColor with the right dot.
 */
package com.pelmelio.huicat.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelmelio.huicat.utils.ColorUtil;
import com.pelmelio.huicat.utils.DensityUtil;

public class HCSwitchButton extends HCButton implements HCButton.OnCheckedChangeListener{
	private int height = DensityUtil.getPx(32);
	/**
	 * Derived from height: if 32 dp is 64 px, the width is 102 (102.4 truncated).
	 */
	private int width = (int) (height * 1.6f);
	private Context mContext;
	private Drawable selectedDrawable;
	private Drawable unSelectedDrawable;
	private int defaultColor = ColorUtil.getInstance().parseColor("white");
	private int borderColor = ColorUtil.getInstance().parseColor("mybackground");
	private int borderWidth = DensityUtil.getPx(2);	
	private OnCheckedChangeListener onCheckedChangeListener = null;
	private ImageView left_dot = null;
	private ImageView right_dot = null;
	/**
	 * Stays 0 until setBackgroundColor, so the right dot built during init starts with a 0 border
	 * color.
	 */
	private int backgroundColor;
	
	public HCSwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public HCSwitchButton(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Any size the caller or layout gives is overwritten on the passed params object itself.
	 */
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params){
		params.width = width; 
		params.height = height;
		super.setLayoutParams(params);
	}
	
	private void init(Context context){
		mContext = context;
		initDot();
		setCheckedAble(true);
		// Goes to super because this class's own setter keeps the caller's listener, which
		// onCheckedChanged then tells.
		super.setOnCheckedChangeListener(this);
	}
	
	/**
	 * Each dot is a height-by-height square with corner radius height, so it draws as a circle.
	 * The left dot starts hidden and the right one visible, which is the unchecked look.
	 */
	private void initDot(){
		left_dot = createDot(2);
		addView(left_dot);
		LayoutParams params_left = (LayoutParams) left_dot.getLayoutParams();
		params_left.width = height;
		params_left.height = height;
		params_left.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		left_dot.setLayoutParams(params_left);
		left_dot.setFocusable(false);
		left_dot.setVisibility(View.GONE);
		
		right_dot = createDot(1);
		addView(right_dot);
		LayoutParams params_right = (LayoutParams) right_dot.getLayoutParams();
		params_right.width = height;
		params_right.height = height;
		params_right.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		right_dot.setLayoutParams(params_right);
		right_dot.setFocusable(false);
		unSelectedDrawable = createGradientDrawable(defaultColor,borderColor);
	}
	
	private ImageView createDot(int type){
		ImageView dotView = new ImageView(mContext);
		if(type == 1){
			// Rebuilt by setBackgroundColor once the real color is known.
			dotView.setBackgroundDrawable(createGradientDrawable(defaultColor, backgroundColor));
		}
		else if(type == 2){
			dotView.setBackgroundDrawable(createGradientDrawable(defaultColor,borderColor));
		}
		return dotView;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void setBackgroundColor(int color){
		backgroundColor = color;
		selectedDrawable = createGradientDrawable(color,color);
		// Picks the same drawable onCheckedChanged would. selectedDrawable is null until this
		// method runs, so the unchecked fill first appears here.
		setBackgroundDrawable(isChecked() ? unSelectedDrawable : selectedDrawable);
		right_dot.setBackgroundDrawable(createGradientDrawable(defaultColor, backgroundColor));
	}
	
	@Override
	public void setOnCheckedChangeListener (OnCheckedChangeListener listener){
		onCheckedChangeListener = listener;
	}
	
	private GradientDrawable createGradientDrawable(int bg,int border){
		GradientDrawable gd = new GradientDrawable();//new一个GradientDrawable
		gd.setColor(bg);//设置颜色  
		gd.setStroke(borderWidth, border);//设置边框
		// A radius equal to the full height rounds both ends completely.
		gd.setCornerRadius(height);//设置圆角半径
		return gd;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCheckedChanged(HCButton buttonView, boolean isChecked) {
		if ( isChecked ){
			setBackgroundDrawable(unSelectedDrawable);
			left_dot.setVisibility(View.VISIBLE);
			right_dot.setVisibility(View.GONE);
		}else{
			setBackgroundDrawable(selectedDrawable);
			left_dot.setVisibility(View.GONE);
			right_dot.setVisibility(View.VISIBLE);
		}
		if ( onCheckedChangeListener != null ){
			onCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
		}
	}
}
