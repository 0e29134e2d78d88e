/*
 * Shows a given message in a native one-button alert dialog, built and shown later on the
 * WebView's UI thread.
 */
package com.fenmelia.sdk;

import android.app.AlertDialog;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

public class MyWebChromeClient extends WebChromeClient {
	// 网页的 alert: 桥接口在非 UI 线程调用, 对话框放到 WebView 的 UI 线程显示
	public boolean onJsAlert(final WebView view, final String message) {
		view.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
				dialog.setMessage(message);
				// A null listener leaves the button only closing the dialog.
				dialog.setPositiveButton("确定", null);
				dialog.show();
			}
		});
		return true;
	}
}
