// Stand-in for the Snowfish channel SDK (com.snowfish.cn.ganga.helper), which no registry serves:
// only what MainActivity calls.
// A plain stand-in: sign-in answers with the account signed in through signIn(), billing always
// answers unpaid, the exit box answers as set through exitBox() (by default this channel has none), and
// setData, setRoleData and pay log what they got.
package com.snowfish.cn.ganga.helper;

import android.app.Activity;
import android.util.Log;

public class SFOnlineHelper {
	private static final String TAG = "SFOnlineHelper";
	private static SFOnlineLoginListener loginListener;
	private static SFOnlineUser user;
	private static Boolean exitAnswer;

	/** The stand-in's own call: the account that the next login answers with, or null for none. */
	public static void signIn(SFOnlineUser account) {
		user = account;
	}

	/** The stand-in's own call: what the channel's exit box answers (true: exit), or null for no exit box. */
	public static void exitBox(Boolean answer) {
		exitAnswer = answer;
	}

	public static void onCreate(Activity activity, SFOnlineInitListener listener) {
		listener.onResponse("success", "");
	}

	public static void setLoginListener(Activity activity, SFOnlineLoginListener listener) {
		loginListener = listener;
	}

	public static void login(Activity activity, Object customParams) {
		if (user != null) {
			loginListener.onLoginSuccess(user, customParams);
		} else {
			loginListener.onLoginFailed("no account signed in", customParams);
		}
	}

	public static void logout(Activity activity, Object customParams) {
		if (user != null) {
			user = null;
			loginListener.onLogout(customParams);
		}
	}

	public static void pay(Activity activity, int price, String productName, int count, String callbackInfo,
			String callbackUrl, SFOnlinePayResultListener listener) {
		Log.i(TAG, "pay " + price + " " + productName + " " + count + " " + callbackInfo);
		listener.onFailed("unpaid");
	}

	public static void setData(Activity activity, String key, String value) {
		Log.i(TAG, "setData " + key + " " + value);
	}

	public static void setRoleData(Activity activity, String roleId, String roleName, String roleLevel,
			String zoneId, String zoneName) {
		Log.i(TAG, "setRoleData " + roleId + " " + roleName + " " + roleLevel + " " + zoneId + " " + zoneName);
	}

	public static void exit(Activity activity, SFOnlineExitListener listener) {
		if (exitAnswer != null) {
			listener.onSDKExit(exitAnswer);
		} else {
			listener.onNoExiterProvide();
		}
	}

	public static void onResume(Activity activity) {
	}

	public static void onRestart(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}
}
