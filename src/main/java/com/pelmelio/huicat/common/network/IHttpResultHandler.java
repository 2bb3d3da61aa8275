package com.pelmelio.huicat.common.network;

import android.content.Context;

import java.util.Map;

/**
 * 网络请求结果处理
 *
 */
public interface IHttpResultHandler {
	
	/**
	 * 返回http请求路径
	 * 
	 * @return	http请求路径
	 */
	public String getDataUrl();
	
	/**
	 * 构建 GET 请求的请求参数
	 * 
	 * @return	get请求的请求参数
	 */
	public Map<String, String> getRequestParams();
	
	/*
	 * 返回http请求头的数据
	 */
	public String getHeaderText();
	
	/*
	 * 网络请求异常回调方法
	 */
	public void onFailed(String errorMsg, int originalStatusCode);
	
	/*
	 * 是否需要缓存数据
	 */
	public boolean needCache();
	
	/*
	 * 返回coreData值，用于缓存管理
	 */
	public String getCoreData();
	
	/**
	 * Before a network request, the manager sets this to the cache key. When needCache() is true,
	 * a successful response is written under this name, and an empty name disables the write.
	 */
	public void setCacheFileName(String fileName);
	
	/*
	 * 返回文件缓存名字
	 */
	public String getCacheFileName();
	
	/**
	 * 数据请求前执行的方法，用于执行诸如显示等待框（ProgressDialog）这样的业务操作
	 */
	public void onHttpStart();
	
	/**
	 * 请求结束后执行的方法，用于执行诸如取消等待框（ProgressDialog）这样的业务操作
	 */
	public void onHttpFinish();
	
	/**
	 * get 请求响应处理方法
	 * 
	 * @param results get请求数据
	 */
	public void handleGetResponse(Map<String,Object> results);
	
	/**
	 * post请求响应处理方法
	 * 
	 * @param postId posting队列的id
	 * @param results post请求返回的数据
	 */
	public void handlePostResponse(String postId,Map<String,Object> results);
	
	/**
	 * 加载更多请求响应处理方法
	 * 
	 * @param results 加载更多请求的结果
	 */
	public void handleLoadMoreResponse(Map<String,Object> results);
	
	
	/**
	 * 获取请求的context，网络请求层需要该参数
	 * @return
	 */
	public Context getContext();
}
