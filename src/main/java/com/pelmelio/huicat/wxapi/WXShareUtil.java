/*
 * Shares a web page to a WeChat chat through the WeChat open SDK. One lazily created instance
 * holds the application context and an API object, registered with the app ID at construction.
 * share2session builds a webpage message with a title, a description and a 150-pixel square
 * thumbnail of the app icon. It then sends the message as a session request.
 */
package com.pelmelio.huicat.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelmelio.huicat.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信分享：把网页分享给微信好友
 */
public class WXShareUtil {

	/** 微信开放平台的 AppID（占位值，要换成申请到的 AppID） */
	public static final String APP_ID = "wx_app_id";

	/** 缩略图边长 */
	private static final int THUMB_SIZE = 150;

	private static WXShareUtil instance = null;

	private Context mContext;

	private IWXAPI api;

	private WXShareUtil(Context context) {
		// The application context is kept rather than the caller's, since the static instance
		// outlives any one screen.
		mContext = context.getApplicationContext();
		api = WXAPIFactory.createWXAPI(mContext, APP_ID, true);
		api.registerApp(APP_ID);
	}

	public static WXShareUtil getInstance(Context context) {
		if (instance == null) {
			instance = new WXShareUtil(context);
		}
		return instance;
	}

	/**
	 * 分享网页到微信会话
	 *
	 * @param title       标题
	 * @param description 描述
	 * @param tag         transaction 的前缀
	 * @param webpageUrl  网页地址
	 */
	public void share2session(String title, String description, String tag, String webpageUrl) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = webpageUrl;

		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;

		// 缩略图用应用图标，解不出来就不带
		Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.huicat);
		if (bmp != null) {
			msg.setThumbImage(Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true));
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction is tag followed by the current time in ms; for example, tag "web" at
		// 1000 gives "web1000".
		req.transaction = tag + System.currentTimeMillis();
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}

}
