/*
 * Wraps one shared AsyncHttpClient for GET and POST calls that report back through an
 * IHttpResultHandler. A GET builds a cache file name from the URL and its parameters. When the
 * handler's coreData version check passes, it serves the cached JSON map instead of making a
 * network call. Otherwise it records the file name on the handler so HCJsonHttpResponseHandler can
 * write the fresh response there. A POST is first stored through HCMPostFactory under a generated
 * id, which the response handler deletes once a JSON reply arrives. The cookie store and post
 * factory exist only when the instance was first created by getInstance(Context).
 */
package com.pelmelio.huicat.common.network;

import android.content.Context;
import android.util.Log;

import com.pelmelio.huicat.common.db.DaoManager;
import com.pelmelio.huicat.common.db.resume.HCMPostFactory;
import com.pelmelio.huicat.common.network.android_async_http.HCJsonHttpResponseHandler;
import com.pelmelio.huicat.utils.FileUtil;
import com.pelmelio.huicat.utils.Utils;
import com.alibaba.fastjson.JSON;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

public class HCNetworkManager {

	/*
	 * 单例模式
	 */
	public static HCNetworkManager networkManager = null;

	/*
	 * 网络请求类对象
	 */
	protected AsyncHttpClient mAsyncHttpClient = null;
	
	/**
	 * Opened with the context given to getInstance(Context) and used here only to obtain
	 * mPostFactory.
	 */
	private DaoManager mDaoManager;
	
	/**
	 * Stores each pending POST under its id; the response handler receives this same factory and
	 * removes the record on success.
	 */
	private HCMPostFactory mPostFactory;
	
	/**
	 * Cookie store attached to the shared client, so cookies set by one request are sent on later
	 * ones; it is persisted through the context and emptied by clearCookie.
	 */
	private CookieStore mCookieStore = null;
	
	/**
	 * 获取网络请求类对象
	 * 
	 * @return
	 */
	public static HCNetworkManager getInstance() {
		// Whichever getInstance overload runs first decides which fields exist; created here, the
		// singleton has no cookie store, DaoManager or post factory.
		if (networkManager == null) {
			networkManager = new HCNetworkManager();
			networkManager.mAsyncHttpClient = new AsyncHttpClient();

			// URL encoding is turned off, so callers must pass URLs that are already encoded.
			networkManager.mAsyncHttpClient.setURLEncodingEnabled(false);
		}
		return networkManager;
	}
	
	/**
	 * 获取网络请求类对象
	 * 
	 * @return
	 */
	public static HCNetworkManager getInstance(Context context) {
		if (networkManager == null) {
			networkManager = new HCNetworkManager();
			networkManager.mAsyncHttpClient = new AsyncHttpClient();
			
			// The cookie store is attached to the client here, so every later request sends and
			// stores cookies through it.
			networkManager.mCookieStore = new PersistentCookieStore(context);
			networkManager.mAsyncHttpClient.setCookieStore(networkManager.mCookieStore);
			
			networkManager.mDaoManager = new DaoManager(context);
			networkManager.mPostFactory = networkManager.mDaoManager.getDao(HCMPostFactory.class);
			
			networkManager.mAsyncHttpClient.setURLEncodingEnabled(false);
		}
		return networkManager;
	}

	/**
	 * 执行get请求 (抽象类中必须要有 getDataUrl 返回get URL getCoreData 返回coreData值，用于缓存管理 getRequestParams 返回RequestParams)
	 * 
	 * @param resultHandler 请求结果处理
	 */
	public void get(IHttpResultHandler resultHandler) {
		
		// Parameters come from the handler's getRequestParams; a null or empty map yields null
		// params, which also changes the cache key below.
		RequestParams params = getRequestParams(resultHandler);
		
		if (!Utils.isEmptyStr(resultHandler.getDataUrl())) {
			//本地文件测试使用
			if(resultHandler.getDataUrl().endsWith(".json")){
				// URLs ending in .json are local test files, so they are requested without
				// parameters; if that request fails, HCJsonHttpResponseHandler loads the asset of
				// the same name instead.
				params = null;
			}
			if (resultHandler.needCache()) {
				// The cache key is the decimal hashCode of the URL, with the params' string form
				// appended when there are any; a negative hash gives a name such as "-42".
				// Different URL-plus-params strings can share a hash and therefore a file.
				String fileName = ""  + (params == null ? resultHandler.getDataUrl() : resultHandler.getDataUrl() + params).hashCode();
				
				// 尝试转换为json
				FileUtil fileUtil = FileUtil.getInstance(resultHandler.getContext());
				if (fileUtil.hasFile(fileName)) {// 本地有缓存
					try {
						// Only IOException from reading is caught; the cast assumes the file holds
						// a JSON object.
						Map<String, Object> dicCacheDatas = (Map<String, Object>)JSON.parse(fileUtil.readSDFile(fileName));
						// The cache is used only when both the handler's coreData and the cached
						// "version" are non-empty and compareCoredataVersion accepts them; every
						// other case falls through to a network request.
						if (!Utils.isEmptyStr(resultHandler.getCoreData()) && dicCacheDatas.containsKey("version")  
								&& !Utils.isEmptyStr(dicCacheDatas.get("version").toString())){//缓存文件有版本号且coreData也有版本号
								//isCacheDataValid 缓存文件是否有效
							if (Utils.compareCoredataVersion(resultHandler.getContext(), resultHandler.getCoreData(),dicCacheDatas.get("version").toString())) {
								
								// 缓存文件有效
								dicCacheDatas.put("cacheData", true); // 标记为缓存数据
								// The cached map is delivered synchronously with cacheData=true so
								// the handler can tell it from a live response, and no request is
								// sent.
								resultHandler.handleGetResponse(dicCacheDatas);
								return;
							}
						}
						
					} catch (IOException e) {
						e.printStackTrace();
					}
				} // 结束本地缓存判断
				// Reached when the cache was missing, unreadable or out of date; the response
				// handler later writes the live response under this name.
				resultHandler.setCacheFileName(fileName);
			}// 需要缓存判断

			if (resultHandler.getDataUrl() != null) {
				// The 20-second timeout is set on the shared client, so it applies to every
				// request the client makes.
				mAsyncHttpClient.setTimeout(20000);
				System.out.println("get: " + resultHandler.getDataUrl());
				// The default response handler type is HANDLE_GET, so onHttpStart and onHttpFinish
				// fire and the results arrive in handleGetResponse.
				mAsyncHttpClient.get(resultHandler.getContext(),
						resultHandler.getDataUrl(),
						getRequestHeaders(resultHandler), params,
						getJsonResponseHandler(resultHandler));
				mAsyncHttpClient.setMaxRetriesAndTimeout(0, 20);

				System.out.println("ui thead id = "
						+ Thread.currentThread().getId());
			}
		}
	}
	
	/**
	 * 
	 * 执行get请求 点击加载更多时执行
	 * 
	 * @param nextPageUrl 下一页的地址
	 * @param resultHandler 
	 * 
	 */
	public void get(IHttpResultHandler resultHandler,String nextPageUrl) {
		
		// Same cache flow as get(resultHandler), but keyed on and sent to nextPageUrl, while still
		// taking params from the handler.
		RequestParams params = getRequestParams(resultHandler);
		
		if (!Utils.isEmptyStr(nextPageUrl)) {
			//本地文件测试使用
			if(nextPageUrl.endsWith(".json")){
				params = null;
			}
			if (resultHandler.needCache()) {
				String fileName = ""  + (params == null ? nextPageUrl : nextPageUrl + params).hashCode();
				
				// 尝试转换为json
				FileUtil fileUtil = FileUtil.getInstance(resultHandler.getContext());
				if (fileUtil.hasFile(fileName)) {// 本地有缓存
					try {
						Map<String, Object> dicCacheDatas = (Map<String, Object>)JSON.parse(fileUtil.readSDFile(fileName));
						if (!Utils.isEmptyStr(resultHandler.getCoreData()) && dicCacheDatas.containsKey("version")  
								&& !Utils.isEmptyStr(dicCacheDatas.get("version").toString())){//缓存文件有版本号且coreData也有版本号
								//isCacheDataValid 缓存文件是否有效
							if (Utils.compareCoredataVersion(resultHandler.getContext(), resultHandler.getCoreData(),dicCacheDatas.get("version").toString())) {
								
								// 缓存文件有效
								dicCacheDatas.put("cacheData", true); // 标记为缓存数据
								resultHandler.handleGetResponse(dicCacheDatas);
								return;
							}
						}
						
					} catch (IOException e) {
						e.printStackTrace();
					}
				} // 结束本地缓存判断
				resultHandler.setCacheFileName(fileName);
			}// 需要缓存判断

				mAsyncHttpClient.setTimeout(20000);
				System.out.println("get: " + nextPageUrl);
				// HANDLE_LOADMORE routes the results to handleLoadMoreResponse and skips
				// onHttpStart and onHttpFinish, which run only for HANDLE_GET.
				mAsyncHttpClient.get(resultHandler.getContext(),
						nextPageUrl,
						getRequestHeaders(resultHandler), params,
						getJsonResponseHandler(resultHandler,HCJsonHttpResponseHandler.HandleType.HANDLE_LOADMORE));
				mAsyncHttpClient.setMaxRetriesAndTimeout(0, 20);

				System.out.println("ui thead id = "
						+ Thread.currentThread().getId());
			
		}
	}
	
	/**
	 * 执行get请求
	 * 
	 * @param resultHandler 请求结果处理
	 * @param getUrl 请求的地址
	 * @param requestConditions 请求条件
	 * 
	 */
	public void get(IHttpResultHandler resultHandler,String getUrl,Map<String,String> requestConditions) {
		
		// Params here come from requestConditions rather than from the handler.
		RequestParams params = new RequestParams(requestConditions);
		
		if (!Utils.isEmptyStr(getUrl)) {
			//本地文件测试使用
			if(getUrl.endsWith(".json")){
				params = null;
			}
			if (resultHandler.needCache()) {
				/**
				 * 抽象类中必须有 getDataUrl 返回get URL getCoreData 返回coreData值，用于缓存管理
				 * getRequestParams 返回RequestParams
				 */
				String fileName = "";
				
				if (requestConditions == null) {
					fileName = ""  + getUrl.hashCode();
				}else {
					// The key text here is the URL plus requestConditions.toString(), not the
					// RequestParams form used by the other two overloads.
					fileName = ""  + (getUrl + requestConditions.toString()).hashCode();
				}
					
				
				// 尝试转换为json
				FileUtil fileUtil = FileUtil.getInstance(resultHandler.getContext());
				if (fileUtil.hasFile(fileName)) {// 本地有缓存
					try {
						Map<String, Object> dicCacheDatas = (Map<String, Object>)JSON.parse(fileUtil.readSDFile(fileName));
						if (!Utils.isEmptyStr(resultHandler.getCoreData()) && dicCacheDatas.containsKey("version")  
								&& !Utils.isEmptyStr(dicCacheDatas.get("version").toString())){//缓存文件有版本号且coreData也有版本号
								//isCacheDataValid 缓存文件是否有效
							if (Utils.compareCoredataVersion(resultHandler.getContext(), resultHandler.getCoreData(),dicCacheDatas.get("version").toString())) {
								
								// 缓存文件有效
								dicCacheDatas.put("cacheData", true); // 标记为缓存数据
								resultHandler.handleGetResponse(dicCacheDatas);
								return;
							}
						}
						
					} catch (IOException e) {
						e.printStackTrace();
					}
				} // 结束本地缓存判断
				resultHandler.setCacheFileName(fileName);
			}// 需要缓存判断

				mAsyncHttpClient.setTimeout(20000);
				System.out.println("get: " + getUrl);
				mAsyncHttpClient.get(resultHandler.getContext(),
						getUrl,
						 getRequestHeaders(resultHandler), params,
						 getJsonResponseHandler(resultHandler,HCJsonHttpResponseHandler.HandleType.HANDLE_GET));
				mAsyncHttpClient.setMaxRetriesAndTimeout(0, 20);

				System.out.println("ui thead id = "
						+ Thread.currentThread().getId() + "   url=" + getUrl + "  conditions=" + requestConditions);
			
		}
	}
	
	/**
	 * 执行post操作
	 * 
	 * @param resultHandler 结果处理
	 * @param postUrl 请求的地址
	 * @param requestConditions 请求条件
	 * @return	posting队列的id
	 */
	public String post(IHttpResultHandler resultHandler,String postUrl,Map<String,String> requestConditions){
		
		// Creates a bare client if none exists, but mPostFactory below still has to come from
		// getInstance(Context).
		if (mAsyncHttpClient == null) {
			mAsyncHttpClient = new AsyncHttpClient(); 
		}
		
		// The id is "posting" plus a millisecond timestamp; the pending record is saved and later
		// deleted under this key.
		SimpleDateFormat sdf= new SimpleDateFormat("yyyyMMdd_HHmmssSSS");  

		String modelId = "posting" + sdf.format(new Date());  
		mAsyncHttpClient.setTimeout(20000);
		// Writes viewmode=3 into the caller's own map, so requestConditions must be non-null and
		// writable; the added entry is both saved and sent.
		requestConditions.put("viewmode", "3");
		// The record is saved before sending, so a POST whose response never arrives stays in the
		// database; HCJsonHttpResponseHandler deletes it once a JSON reply is parsed.
		mPostFactory.saveToDatabase(modelId, postUrl, requestConditions, resultHandler.getDataUrl());
		System.out.println("post: " + postUrl);
		// Unlike get, no headers are sent, and an empty map becomes null params.
		mAsyncHttpClient.post(resultHandler.getContext(),postUrl,
				getRequestParams(requestConditions),
				getJsonResponseHandler(resultHandler,modelId));
		System.out.println("ui thead id = "
				+ Thread.currentThread().getId());
		
		return modelId;
	}
	
	/**
	 * 处理执行get请求时发送的参数
	 * 
	 * @param resultHandler 请求结果处理
	 * @return 返回请求参数，如果没有参数返回null
	 */
	private RequestParams getRequestParams(IHttpResultHandler resultHandler) {
		RequestParams result = null;
		if (resultHandler != null) {
			Map<String, String> params = resultHandler.getRequestParams();
			// A null or empty map yields null so the request carries no parameters; get relies on
			// this null when it chooses the cache key.
			if (params != null && params.size() > 0) {
				result = new RequestParams(params);
			}
		}
		return result;
	}
	
	private RequestParams getRequestParams(Map<String, String> params) {
		RequestParams result = null;
		if (params != null && params.size() > 0) {
			result = new RequestParams(params);
		}
		return result;
	}

	/*
	 * 获取要发送的数据
	 */
	protected HttpEntity getRequestEntity(IHttpResultHandler resultHandler) {
		HttpEntity result = null;
		String headerStr = null;
		if (resultHandler != null) {
			headerStr = resultHandler.getHeaderText();
		}
		// The header text, if any, is wrapped as a string body; the result is null when there is
		// no text or the encoding is unsupported.
		if (headerStr != null) {
			try {
				result = new StringEntity(headerStr);
			} catch (UnsupportedEncodingException e) {
				Log.e("SampleParentActivity",
						"cannot create String entity", e);
			}
		}
		return result;
	}

	/*
	 * 获取请求头数据
	 */
	protected Header[] getRequestHeaders(IHttpResultHandler resultHandler) {
		List<Header> result = new ArrayList<Header>();
		String headerStr = null;

		if (resultHandler != null) {
			headerStr = resultHandler.getHeaderText();
		}
		// Text of three characters or fewer is ignored; for example, "a=b" has length 3, so no
		// headers are sent.
		if (headerStr != null && headerStr.length() > 3) {
			// Splits the text into one header per line, accepting both CR LF and LF line ends.
			String headerAry[] = headerStr.split("\\r?\\n");
			for (String headerPair : headerAry) {
				try {
					String pairStrings[] = headerPair.split("=");
					// Exactly one '=' is required: "Accept=text/json" gives header Accept, while
					// "X=a=b" splits into three parts and is logged and skipped without stopping
					// the loop.
					if (pairStrings.length == 2) {
						result.add(new BasicHeader(pairStrings[0].trim(),
								pairStrings[1].trim()));
					} else {
						throw new IllegalArgumentException(
								"Wrong header format, may be 'Key=Value' only");
					}
				} catch (Throwable t) {
					Log.e("SampleParentActivity", "Not a valid header line: "
							+ headerPair, t);
				}
			}
		}
		Header[] resultAry = null;
		// Returns null when the text was too short, but an empty array when every line was
		// malformed.
		if (headerStr != null && headerStr.length() > 3) {
			resultAry = result.toArray(new Header[result.size()]);
		}
		return resultAry;
	}

	/*
	 * 获取回调函数
	 */
	public ResponseHandlerInterface getJsonResponseHandler(IHttpResultHandler resultHandler) {
		return new HCJsonHttpResponseHandler(resultHandler);
	}
	
	public ResponseHandlerInterface getJsonResponseHandler(IHttpResultHandler resultHandler,String id) {
		// Used only by post; gives the response handler the factory and id so it can delete the
		// pending record.
		return new HCJsonHttpResponseHandler(resultHandler,mPostFactory,id);
	}
	
	public ResponseHandlerInterface getJsonResponseHandler(IHttpResultHandler resultHandler,HCJsonHttpResponseHandler.HandleType handleType) {
		return new HCJsonHttpResponseHandler(resultHandler,handleType);
	}
	
	/**
	 * 取消当前所有网络操作
	 */
	public void cancelAllRequests(IHttpResultHandler resultHandler){
		// Cancels every request started under this handler's context, interrupting ones already
		// running.
		mAsyncHttpClient.cancelRequests(resultHandler.getContext(),true);
	}
	
	/**
	 * 清除cookie，一般在注销时进行
	 */
	public void clearCookie(){
		// Depends on mCookieStore, which only getInstance(Context) sets.
		mCookieStore.clear();
	}
}
