package com.pelmelio.huicat.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;

import com.pelmelio.huicat.utils.Utils;

/**
 * Button that becomes disabled for timertime seconds, showing a formatted countdown, then restores
 * its text and enables itself.
 */
public class HCTimerButton extends HCButton {
	private static final int MSG_COUNTING_DOWN = 1;
	private static final int MSG_COUNTING_DONE = 2;
	private int timertime = -1;
	private CharSequence text = null;
	private CharSequence disabledText = null;
	private CharSequence disabledTextFormat = null;
	private int textDisabledColor = -1;
	private int textColor = -1;
	private boolean counting = false;
	
	public HCTimerButton(Context context) {
		super(context);
		init();
	}
	
	public HCTimerButton(Context context,AttributeSet attr) {
		super(context, attr);
		init();
	}
	
	private void init(){
		setTextGravity(Gravity.CENTER);
	}
	
	public void setTextDisabledColor(int color){
		this.textDisabledColor = color;
	}
	
	public void  setDefaultText(CharSequence text){
		super.setText(text);
		this.text = text;
	}
	
	public void  setDisabledText(CharSequence disabledText){
		this.disabledText = disabledText;
	}
	
	public void  setDisabledTextFormat(CharSequence disabledTextFormat){
		this.disabledTextFormat = disabledTextFormat;
	}
	
	public void setTimertime(int timertime){
		this.timertime = timertime;
	}
	
	/**
	 * setEnabled(false) also starts a countdown, which finds this one running and starts no second.
	 */
	public void setDisable(boolean disable){
		if  ( disable ){
			startCountDown();
		}
		setEnabled(!disable);
	}
	
	public void startCountDown(){
		// One countdown at a time, and none without a timer time, so a plain disable stays.
		if  ( counting || timertime <= 0 ){
			return;
		}
		counting = true;
		if  ( disabledText != null ){
			setText(disabledText);
		}
		new Thread(){
			@Override
			public void run(){ 
				super.run();
				int timeCount = timertime;  
				// Ticks carry the remaining seconds: with timertime 3 the values are 2, 1, 0.
				while((timeCount--)>0){    
					try{
						sleep(1000);   // one tick per second
					}catch(InterruptedException e) {    
						e.printStackTrace();    
					}    
					Message msg = new Message(); 
					msg.what = MSG_COUNTING_DOWN;
					msg.obj = timeCount;
					handler.sendMessage(msg); 
				}
				// After the loop timeCount is always -1 or below, so done is always sent.
				if  ( timeCount <= 0 ){
					handler.sendEmptyMessage(MSG_COUNTING_DONE);
				} 
			}    
		}.start();
	}
	
	/**
	 * Handler bound to the creating thread's looper, so the view updates run there and not on the
	 * counting thread.
	 */
	private Handler handler =  new Handler()   
    {   
        @Override
        public void handleMessage(Message msg)   
        {   
            super.handleMessage(msg);   
            switch(msg.what)   
            {   
            case MSG_COUNTING_DOWN:   
                // A button enabled during the countdown (a post's answer) is disabled again; the
                // countdown is running, so this starts no other.
                if  ( isEnabled() ){
                	setEnabled(false);
                }
                if(disabledTextFormat!=null){
                	String formatText = Utils.formatStr(disabledTextFormat.toString(), Integer.parseInt(msg.obj.toString()));
                	setText(formatText); 
                }      
                break;   
                
            case MSG_COUNTING_DONE:  
            	counting = false;
            	if  ( text != null ){
            		setText(text);
            	}
            	// Calls this class's setEnabled, which restores the normal text color.
            	setEnabled(true); 
                break;   
            default:   
                break;   
            }   
        }   
 
    };
    
    @Override
	public void setTextColor(int color){
    	super.setTextColor(color);
    	textColor = color;
	}
    
    @Override
	public void setEnabled (boolean enabled){
    	super.setEnabled(enabled);
    	// A disable starts the countdown unless one is running.
    	if ( !enabled ){
    		startCountDown();
    	}
    	if  ( enabled ) { 
    		// -1 means no color has been set, so the current color is left as it is.
    		if ( textColor != -1) 
    			super.setTextColor(textColor);
    	} else if (textDisabledColor != -1){
    		super.setTextColor(textDisabledColor);
    	}
	}
	
}
