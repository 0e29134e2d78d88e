/*
 * Makes the SDK's WebView inflatable from layout XML by passing context and attributes straight
 * through.
 */
package com.fenmelia.sdk;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

public class X5WebView extends WebView {
	public X5WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
