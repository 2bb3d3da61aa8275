/*
 * Turns text HTTP responses into JSON maps and routes them to an IHttpResultHandler according to
 * the HandleType chosen at construction. Replies are parsed with fastjson, written to the
 * handler's cache file when caching is on, and passed to the get, load-more or post callback. For
 * posts, the pending HCMPostFactory record is deleted first. Failures report an error message,
 * except for .json URLs, where the asset of that name is loaded and fed through the success path
 * with status 200.
 */
package com.pelmelio.huicat.common.network.android_async_http;

import android.app.ProgressDialog;
import android.util.Log;

import com.pelmelio.huicat.HuiCatApp;
import com.pelmelio.huicat.common.db.resume.HCMPostFactory;
import com.pelmelio.huicat.common.network.IHttpResultHandler;
import com.pelmelio.huicat.utils.FileUtil;
import com.pelmelio.huicat.utils.SharedPreferencesUtil;
import com.pelmelio.huicat.utils.Utils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpStatus;

/**
 * 回复结果处理类
 *
 */
public class HCJsonHttpResponseHandler extends TextHttpResponseHandler {
	
	//请求发生异常时缺省显示的错误提示
	private String errMsg = "未知的网络异常";
	// 回调处理接口
	private IHttpResultHandler mResultHandler = null;
	
	private ProgressDialog mProgressDlg = null;

	/**
	 * Set only by the post constructor; together with mPostFactory it identifies the pending
	 * record to delete.
	 */
	private String mPostId = null;
	
	private HCMPostFactory mPostFactory = null;
	
	/**
	 * Stays HANDLE_GET for the single-argument constructor.
	 */
	private HandleType mHandleType = HandleType.HANDLE_GET;
    
	public enum HandleType {
		HANDLE_GET,
		HANDLE_POST,
		HANDLE_LOADMORE,
		HANDLE_REFRESH,
	};
    
	public HCJsonHttpResponseHandler(IHttpResultHandler resultHandler){
		// Response bodies are decoded as UTF-8 before parsing.
		super("UTF-8");
		mResultHandler = resultHandler;		
	}
	
	public HCJsonHttpResponseHandler(IHttpResultHandler resultHandler,HCMPostFactory postFactory, String id) {
		super("UTF-8");
		this.mResultHandler = resultHandler;
		this.mPostId = id;
		this.mPostFactory = postFactory;
		mHandleType = HandleType.HANDLE_POST;
	}
	
	public HCJsonHttpResponseHandler(IHttpResultHandler resultHandler,HandleType handleType) {
		super("UTF-8");
		this.mResultHandler = resultHandler;
		this.mHandleType = handleType;
	}
    
    @Override
    public void onStart() {
    	super.onStart();
    	// Only plain GETs get start and finish callbacks; load-more and post requests give none.
    	if ((mResultHandler != null) && (mHandleType == HandleType.HANDLE_GET)) {
    		mResultHandler.onHttpStart();
    	}
    }
    
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
    	if (getRequestURI().toString().endsWith(".json")) {
			Runnable tmpRunnable = new Runnable() {
				@Override
				public void run() {
					// The asset is read off the callback thread unless synchronous mode is on,
					// then handed back through postRunnable so onSuccess runs where callbacks
					// normally run.
					final Map<String,Object> jsonData = FileUtil.getInstance(null)
							.getDicDataFromAsset(getRequestURI().toString());
					postRunnable(new Runnable() {
						@Override
						public void run() {
							// A null asset map fails this check, and nothing is reported.
							if (jsonData instanceof Map<?,?>) {
								
								onSuccess(HttpStatus.SC_OK, null, jsonData);
							}
						}
					});
				}
			};
			if (!getUseSynchronousMode()) {
				new Thread(tmpRunnable).start();
			} else {
				tmpRunnable.run();
			}
		} else {
	    	if (mResultHandler != null) { 
	    		if (responseString != null) {
	    			// The message comes from the response body first, then the exception message,
	    			// then the default; errMsg is a field, so a later failure with neither keeps
	    			// the previous message.
	    			errMsg = responseString;
	    		} else if (throwable != null) {
	    			errMsg = throwable.getMessage();
	    			Log.e("异步请求异常", throwable.getMessage(), throwable); //添加异常日志
	    		}
	        	mResultHandler.onFailed(errMsg, statusCode);
	    	}
		}
    }
    
	public void onSuccess(int statusCode, Header[] headers,
			Map<String,Object> results) {
		
		if (mResultHandler != null) {
			// Writes the reply as results.toString() bytes under the name get stored on the
			// handler; get later reads it back with JSON.parse.
			if (mResultHandler.needCache()) { // 需要更新缓存
				if (!Utils.isEmptyStr(mResultHandler.getCacheFileName())) { // 文件名有效
					try {
						FileUtil.getInstance(mResultHandler.getContext())
								.writeStorageFileCache(
										mResultHandler.getCacheFileName(),
										(results.toString()).getBytes());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
			//需要比对版本号
			if (results.containsKey("version")) {
				if (needUpdateUiVersion(results.get("version").toString())) {
				}
			}
			
    		// HANDLE_REFRESH has no case here and falls to default, so its results reach no
    		// callback.
    		switch (mHandleType) {
			case HANDLE_GET:
				mResultHandler.handleGetResponse(results);
				break;
			case HANDLE_LOADMORE:
				mResultHandler.handleLoadMoreResponse(results);
				break;
			case HANDLE_POST:
				mResultHandler.handlePostResponse(mPostId, results);
				break;
			default:
				break;
			}
    		
		}
	}
	
	/*
	 * 比对本地保存的版本号与返回的版本号
	 */
	private boolean needUpdateUiVersion(String version){
		// Compares the stored "version" setting with the reply's value, logs both, and returns
		// true when they differ.
		String localVersion = SharedPreferencesUtil.getSetting(HuiCatApp.getApp(), "version");
		Log.e("versionCheck", "localVersion : " + localVersion + "  version : " + version + "   need update : " + !localVersion.equals(version)  );
		return !localVersion.equals(version);
	}
	
	/*
	 * 请求成功处理 
	 */
	@Override
    public void onSuccess(int statusCode, Header[] headers, String responseString)
    {
        // A 204 reply has no body, so an empty map is delivered instead of parsing.
        if (statusCode != HttpStatus.SC_NO_CONTENT) {
        	final Map<String, Object> jsonData;
        	try {
        		// Malformed JSON goes to onFailure with the parse exception; for a .json URL that
        		// triggers the asset fallback.
        		jsonData = JSON.parseObject(responseString);
        	} catch (JSONException e) {
        		onFailure(statusCode, headers, responseString, e);
        		return;
        	}
            // A null parse result fails this check and is reported through onFailure.
            if (jsonData instanceof Map<?, ?>) {
            	if ((mPostFactory != null) && mPostId != null) {
            		// Deletes the pending post record before delivering, so it disappears once any
            		// JSON object comes back, whatever its content.
            		mPostFactory.deleteModel(mPostId);
            	}
                onSuccess(statusCode, headers, jsonData);
            } else {
                onFailure(statusCode, headers, "Unexpected response type " + responseString.getClass().getName(), null);
            }
        } else {
            onSuccess(statusCode, headers, new HashMap<String, Object>());
        }
    }

    @Override
    public void onFinish() {
    	super.onFinish();
    	// Mirrors onStart, so only HANDLE_GET requests get onHttpFinish.
    	if ((mResultHandler != null) && (mHandleType == HandleType.HANDLE_GET)) {
    		mResultHandler.onHttpFinish();
    	}
    }
}
