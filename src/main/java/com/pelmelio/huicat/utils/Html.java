/*
 * Turns an HTML string into styled text through Android's Html.fromHtml.
 */
package com.pelmelio.huicat.utils;

import android.text.Spanned;

/**
 * HTML 文本转换
 */
public class Html {

	public static Spanned fromHtml(String source) {
		return android.text.Html.fromHtml(source);
	}
}
