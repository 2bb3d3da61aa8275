package com.pelmelio.huicat.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.pelmelio.huicat.ui.factory.HCViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for the chat bubbles of HCChatFragment.
 * <p>
 * JSON it expects: the screen's "cell" map holds one bubble description per cell identity, e.g.
 * "sender" (own messages, bubble on the right, backgroundImage "sender") and "receiver" (the
 * other side, on the left, backgroundImage "receiver"). Each row of "cells" names its bubble with
 * "cellIdentity", so own and other messages differ only by that key; the other row keys are bound
 * to the children with the same identity (factory.setData). The message text is the row's
 * "content" (a string, or a map with "text"), which getCopyText returns. A bubble description may
 * hold "menus", the list of menu maps ("identity" copyItem / deleteItem / replyItem, "text",
 * optional "alert") shown on long press.
 */
public class ChatAdapter extends BaseAdapter {
	private Context mContext = null;
	private Map<String, Object> viewData = null;
	private List<Object> mCellData = null;

	private HCViewFactory factory = null;

	public ChatAdapter(Context ctx) {
		this.mContext = ctx;
		mCellData = new ArrayList<Object>();
		// Starts empty rather than null, so getView before setViewData finds no bubble instead of
		// failing.
		viewData = new HashMap<String, Object>();
		factory = new HCViewFactory(mContext, null);
	}

	public void setOnClickListener(OnClickListener l) {
		factory.setOnclickListener(l);
	}

	public void setViewData(Map<String, Object> views) {
		this.viewData = views;
	}

	public void setData(List<Object> data) {
		// The list itself is kept. With null, getCount returns 0, but appendData would throw.
		this.mCellData = data;
	}

	/**
	 * Older messages (atTop) go before the current ones, newer ones after them.
	 */
	public void appendData(List<Object> data, boolean atTop) {
		if (atTop) {
			// For current rows [c, d], older rows [a, b] with atTop give [a, b, c, d].
			this.mCellData.addAll(0, data);
		} else {
			this.mCellData.addAll(data);
		}
	}

	/**
	 * The text of the message at position (its "content"), or null when it has none.
	 */
	@SuppressWarnings("unchecked")
	public String getCopyText(int position) {
		Object content = ((Map<String, Object>) mCellData.get(position)).get("content");
		if (content instanceof Map) {
			content = ((Map<String, Object>) content).get("text");
		}
		return content == null ? null : content.toString();
	}

	@Override
	public int getCount() {
		return mCellData != null ? mCellData.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mCellData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Builds the bubble named by the row's "cellIdentity" and binds the row to it; the row view
	 * carries the bubble's "menus" under "menus".hashCode().
	 */
	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> data = (Map<String, Object>) mCellData.get(position);
		// A missing or unknown cellIdentity gives a null aViewData, and the row then carries no
		// menus.
		Map<String, Object> aViewData = (Map<String, Object>) viewData.get(data.get("cellIdentity"));

		RelativeLayout rowView = new RelativeLayout(mContext);
		RelativeLayout inView = new RelativeLayout(mContext);
		// Keeps focus out of the bubble's children, so long press and click reach the row.
		inView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		rowView.addView(inView);// block edittext handle onclick event
		factory.updateWithDictionary(inView, aViewData);

		factory.setData(rowView, data);

		rowView.setTag("menus".hashCode(), aViewData == null ? null : aViewData.get("menus"));
		return rowView;
	}
}
