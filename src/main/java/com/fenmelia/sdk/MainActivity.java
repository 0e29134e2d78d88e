/*
 * Hosts a web game in an X5WebView and bridges its page scripts to the SFOnlineHelper game SDK.
 * onCreate starts the SDK, and its success callback installs the login listener; a posted
 * MSG_INIT_UI message then runs init, which configures the WebView, exposes QpOpenapi as
 * "qpopenapi" and loads the game page. Page scripts call QpOpenapi to start login, pay, report
 * role data, log out or quit. A successful SDK login stores appId, channelId, userId and token and
 * checks them over HTTP on a background thread; the SHOW_RESPONSE message then passes them to the
 * page's getResult('login', ...).
 */
package com.fenmelia.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.talvenor.bt.qipa.R;
import com.snowfish.cn.ganga.helper.SFOnlineExitListener;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineInitListener;
import com.snowfish.cn.ganga.helper.SFOnlineLoginListener;
import com.snowfish.cn.ganga.helper.SFOnlinePayResultListener;
import com.snowfish.cn.ganga.helper.SFOnlineUser;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	/**
	 * Game page loaded by init; its scheme and host also decide which links stay inside the
	 * WebView.
	 */
	private static final String URL="https://game.example/game/index.php?yj_pf=8_1001";
	/**
	 * Base address of the login check; sendRequestWithHttpClient appends the query string built in
	 * onLoginSuccess.
	 */
	private static final String LoginSuccessURL="https://login.example/yj/checklogin";
	/**
	 * Same object as this, set in onCreate, so the anonymous listeners and runnables can pass the
	 * activity to SDK calls.
	 */
	private Activity context;
	private String TAG=MainActivity.class.getName();
	
	/**
	 * Created on the main thread in onCreate; QpOpenapi posts its login, logout and exit runnables
	 * through it so those SDK calls run on the main thread.
	 */
	private Handler handler = null;
	public static final int MSG_OPEN_TEST_URL = 0;
	public static final int MSG_INIT_UI = 1;
	private X5WebView webView;
	/**
	 * These four credentials are written in onLoginSuccess and read later by the SHOW_RESPONSE
	 * branch when it builds the login result for the page.
	 */
	private String appId;
	private String channelId;
	private String userId;
	private String token;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		setContentView(R.layout.sdk_activity_web);
		webView=findViewById(R.id.qp_webview);
		// The SDK is started before the UI is set up; the login listener is installed only if the
		// SDK reports success.
		initSDK();
		handler = new Handler();
		// Posting to the main looper defers init until after onCreate has returned.
		mMessageHandler.sendEmptyMessageDelayed(MSG_INIT_UI,10);
	}

	
	/**
	 * Written by the background thread in sendRequestWithHttpClient and read in SHOW_RESPONSE; it
	 * is reset to null before each request, so a non-200 status or an exception leaves it null.
	 */
	private String response;
	protected static final int SHOW_RESPONSE =3;
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there.
	 */
	private Handler mMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_INIT_UI:
				init();
				break; 
			case SHOW_RESPONSE:
				// Only the exact body "SUCCESS" lets login continue; null or any other text shows
				// the dialog and the page gets no login result.
				if(!"SUCCESS".equals(response)){
					showNormalDialog("验证失败");
					return;
				}
				final JSONObject jsonLogin = new JSONObject();
				try {
					jsonLogin.put("userId", userId);
					jsonLogin.put("appId", appId);
					jsonLogin.put("channelId", channelId);
					jsonLogin.put("token", token);
				} catch (Exception e) {
				}
				MainActivity.this.runOnUiThread(new Runnable() {
					public void run() {
					Log.e(TAG, "++++++"+userId);
					// JSONObject.quote turns the JSON text into a quoted JavaScript string
					// literal, e.g. getResult('login',"{\"userId\":\"42\",...}"), so the page
					// receives a string, not an object.
					webView.loadUrl("javascript:getResult('login'," + JSONObject.quote(jsonLogin.toString())+ ")");
					}
					});
				break;
			}
			super.handleMessage(msg);
		}
	};
	 /**
	  * One-button prompt; the button has no listener, so pressing it only dismisses the dialog.
	  */
	 private void showNormalDialog(String str){
	 	        final AlertDialog.Builder normalDialog = 
	 	                new AlertDialog.Builder(context);
	 	        normalDialog.setTitle("提示");
	 	        normalDialog.setMessage(str);
	 	        normalDialog.setNegativeButton("确定",null);
	 	        // 显示
	 	        normalDialog.show();
	 	    }
	/**
	 * Posted by QpOpenapi.login; the outcome arrives in the listener installed by
	 * initLoginListener, not here.
	 */
	Runnable runnableUiLogin = new Runnable() {
        @Override
        public void run() {
            // 在这里跳转到登陆界面
            SFOnlineHelper.login(context,"Login");
        }
    };
    /**
     * Exit flow for QpOpenapi.out: a false result from the SDK's own exit dialog cancels,
     * otherwise the activity finishes and the process ends. When the SDK offers no exit dialog,
     * the app quits at once.
     */
    Runnable runnableUiLogoutGame=new Runnable() {
		@Override
		public void run() {
			SFOnlineHelper.exit(context, new SFOnlineExitListener() {
				
				@Override
				public void onSDKExit(boolean result) {
					Log.e(TAG,"退出了1");
					if (!result) {
						return;
					}
					context.finish();
					System.exit(0);
				}
				
				@Override
				public void onNoExiterProvide() {
					Log.e(TAG,"退出了2");
					context.finish();
					System.exit(0);
				}
			});
		}
	};
	/**
	 * Logout requested by the page; the listener's onLogout then reloads the game page.
	 */
	Runnable runnableUiLogout = new Runnable() {
		@Override
		public void run() {
			SFOnlineHelper.logout(context, "LoginOut");
		}
	};											
	
	private void init() {
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageFinished(WebView view, String url) {
		
				super.onPageFinished(view, url);
				int sdk = Integer.parseInt(Build.VERSION.SDK);
				
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri game = Uri.parse(URL), page = Uri.parse(url);
				if (game.getScheme().equals(page.getScheme()) && game.getHost().equals(page.getHost())) {
					return false;
				}
				// 游戏以外的网页交给浏览器打开，不能拿到 qpopenapi
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW, page));
				} catch (ActivityNotFoundException e) {
					Log.e(TAG,"没有应用能打开"+url);
				}
				// True is returned even when no app handled the link, so such a link is never
				// loaded in the WebView.
				return true;
			}
		});
		webView.setWebChromeClient(new MyWebChromeClient());
		// Page scripts reach the QpOpenapi methods marked @JavascriptInterface through the global
		// name qpopenapi, e.g. qpopenapi.pay(json).
		webView.addJavascriptInterface(new QpOpenapi(), "qpopenapi");
		webView.setWebChromeClient(new MyWebChromeClient());

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// 设置可以访问文件
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		// 设置支持缩放
		webSettings.setSupportZoom(true);
		// 设置是否出现缩放工具
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setAppCacheEnabled(true);
		// 开启DOM storage API 功能。 Sets whether the DOM storage API is enabled.
		webSettings.setDatabaseEnabled(true);   
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		// 启用地理定位
		webSettings.setGeolocationEnabled(true);
		// The cache, database and geolocation stores live in private app directories created by
		// getDir.
		webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
		webSettings.setAppCachePath(this.getDir("appcache", MODE_PRIVATE).getPath());
		webSettings.setDatabasePath(this.getDir("databases", MODE_PRIVATE).getPath());
		// 设置地理位置
		webSettings.setGeolocationDatabasePath(this.getDir("geolocation", MODE_PRIVATE)
				.getPath()); 
		webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);

		final long startTime = System.currentTimeMillis();
		// Loading starts before cookies are synced; login state on the page comes later through
		// getResult.
		webView.loadUrl(URL);
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().sync();
	}

	
	/**
	 * Methods called from page scripts. serverid and servername keep the latest values sent by
	 * updateRole or entergame.
	 */
	public class QpOpenapi {
		private String serverid;
		private String servername;
		/**
		 * A separate instance from the one set on the WebView; dialog only forwards the page's
		 * message to its onJsAlert.
		 */
		MyWebChromeClient chromeClient= new MyWebChromeClient();
		@JavascriptInterface
		public void dialog(String message) {
			chromeClient.onJsAlert(webView, message);
		}

		@JavascriptInterface
		public void pay(String order) {
			Log.e(TAG,"支付"+order);
			
			try {
				// The order JSON is read with optString, so a missing key becomes an empty string
				// instead of an error.
				JSONObject jsonOrder=new JSONObject(order);
				final String cpbill = jsonOrder.optString("cpbill");
				String productName = jsonOrder.optString("productname");
				String price = jsonOrder.optString("price");
				String extension = jsonOrder.optString("extension"); //游戏扩展数据

				// Price must be integer text: "6" gives 6.0 and 600 is passed to the SDK. Text
				// like "6.5" or "" throws, the catch below logs it, and no payment starts.
				float amount=Integer.valueOf(price);
				Log.e(TAG,"订单号"+cpbill);
				Log.e(TAG,"金额"+amount*100);
				Log.e(TAG,"支付商品名字"+productName);
				// 调用支付请求,注意金额单位都是(分)一定要乘以100
				SFOnlineHelper.pay(context,(int)(amount*100), productName, 1, cpbill+"_"+extension, "", new SFOnlinePayResultListener() {
			
					// Payment results are only logged; the page is never told the outcome.
					@Override
					public void onSuccess(String msg) {
						Log.e(TAG,"失败成功");
					}
			
					@Override
					public void onOderNo(String msg) {
						Log.e(TAG,"错误"+msg);
					}
			
					@Override
					public void onFailed(String msg) {
						Log.e(TAG,"失败"+msg);
					}
				});
			} catch (Exception e) {
				Log.e(TAG,"进入了支付异常"+e.getMessage());
			}
		}

		// 登陆接口
		@SuppressLint("NewApi")
		@JavascriptInterface
		public void login() {
			handler.post(runnableUiLogin);
		}

		// 更新角色信息
		// {"serverid":"2","servername":"十五服","roleid":"245","rolename":"电信2222","balance":"100","vip":"1","partyName":"1","rolelevel":"10","rolecreatetime":"1371288777","rolelevelmtime":"1123456"}
		@JavascriptInterface
		public void updateRole(String roleinfo) {
			// Converts the page's role JSON into the SDK's field names, with balance, vip and
			// partyName fixed and roleLevelMTime set to the current Unix time in seconds. A level
			// above 1 is reported as "levelup", anything else as "createrole".
			Log.e(TAG,"更新角色"+roleinfo);
			try {
				JSONObject jsonRole =  new JSONObject(roleinfo);
				String roleid = jsonRole.optString("roleid");
				String rolename = jsonRole.optString("rolename");
				String rolelevel = jsonRole.optString("rolelevel");
				String rolecreatetime = jsonRole.optString("rolecreatetime");
				serverid = jsonRole.optString("serverid");
				servername = jsonRole.optString("servername");
				JSONObject jsonObject = new JSONObject();
				Log.e(TAG,"服务器ID"+serverid);
				Log.e(TAG,"服务器名字"+servername);
				try {
					jsonObject.put("roleId", roleid);
					jsonObject.put("roleName", rolename);
					jsonObject.put("roleLevel", rolelevel);
					jsonObject.put("zoneId", serverid);
					jsonObject.put("zoneName", servername);
					jsonObject.put("balance", "0");
					jsonObject.put("vip", "1");
					jsonObject.put("partyName", "无帮派");
					jsonObject.put("roleCTime", rolecreatetime);
					jsonObject
						.put("roleLevelMTime", String.valueOf(System.currentTimeMillis()/1000));
					// optString never returns null, so the value that matters is Integer.valueOf:
					// "3" gives levelup, "1" or "0" gives createrole, and "" throws into the outer
					// catch, so nothing is sent.
					if (rolelevel != null &&Integer.valueOf(rolelevel) > 1) {
						SFOnlineHelper.setData(context, "levelup",jsonObject.toString());
						Log.e(TAG,"角色升级"+jsonObject.toString());
					} else {
						SFOnlineHelper.setData(context, "createrole",jsonObject.toString());
						Log.e(TAG,"角色创建"+jsonObject.toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Built after both catches, so the page gets getResult('updaterole','{"status":"1"}')
			// even when parsing or reporting failed.
			final JSONObject jsonObject=new JSONObject();
			try {
				jsonObject.put("status", "1");
			} catch (Exception e) {
			}
			MainActivity.this.runOnUiThread(new Runnable() {
			public void run() {
			// WebView calls must be made on the UI thread, hence runOnUiThread.
			webView.loadUrl("javascript:getResult('updaterole','" + jsonObject.toString()+ "')");
			}
			});
			
		}

		@JavascriptInterface
		public void entergame(String roleinfo) {
			try {
				JSONObject jsonRole =  new JSONObject(roleinfo);
				Log.e(TAG,"进入游戏"+roleinfo);
				String roleid = jsonRole.optString("roleid");
				String rolename = jsonRole.optString("rolename");
				serverid = jsonRole.optString("serverid");
				servername = jsonRole.optString("servername");
				String rolelevel = jsonRole.optString("rolelevel");
				// Called before the JSON is built, so a later failure such as a non-numeric level
				// still leaves this role data set.
				SFOnlineHelper.setRoleData(context, roleid, rolename,rolelevel, serverid, servername);
				String rolecreatetime = jsonRole.optString("rolecreatetime");
				Log.e(TAG, "roleid:" + roleid);
				Log.e(TAG, "rolename:" + rolename);
				Log.e(TAG, "serverid:" + serverid);
				Log.e(TAG, "servername:" + servername);
				Log.e(TAG, "rolelevel:" + rolelevel);
				Log.e(TAG, "rolecreatetime:" + rolecreatetime);
				JSONObject object=new JSONObject();
				object.put("roleId", roleid);
				object.put("roleName", rolename);
				object.put("roleLevel", rolelevel);
				object.put("zoneId", serverid);
				object.put("zoneName", servername);
				object.put("partyName", "无帮派");
				object.put("vip", "1");
				String creatTime=TextUtils.isEmpty(rolecreatetime)?"0":rolecreatetime;
				object.put("roleCTime", creatTime);
				object.put("balance", "0");
				object.put("roleLevelMTime", String.valueOf(System.currentTimeMillis()/1000));
				if (rolelevel != null &&Integer.valueOf(rolelevel) > 1) {
					Log.e(TAG,"角色升级"+object.toString());
					SFOnlineHelper.setData(context, "levelup",object.toString());
				} else {
					Log.e(TAG,"角色创建"+object.toString());
					SFOnlineHelper.setData(context, "createrole",object.toString());
				}
			} catch (Exception e) {
				Log.e(TAG,"进入游戏异常"+e.getMessage());
			}
			final JSONObject jsonObject=new JSONObject();
			try {
				jsonObject.put("status", "1");
			} catch (Exception e) {
			}
			MainActivity.this.runOnUiThread(new Runnable() {
			public void run() {
			webView.loadUrl("javascript:getResult('entergame','" + jsonObject.toString()+ "')");
			}
			});
		}

		// 注销
		@JavascriptInterface
		public void loginout() {
			handler.post(runnableUiLogout);
		}
		// 注销退出游戏
		@SuppressLint("NewApi")
		@JavascriptInterface
		public void out(){
			handler.post(runnableUiLogoutGame);
		}
	}
	/**
	 * Each call starts a new thread. Every outcome (a 200 response, another status or an
	 * exception) posts SHOW_RESPONSE, so the page or the failure dialog always follows a login.
	 */
	private void sendRequestWithHttpClient(final String linkurl) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(LoginSuccessURL+linkurl);
				Log.e(TAG,"链接"+LoginSuccessURL);
				// Cleared first so a failed request is never judged by an earlier "SUCCESS".
				response = null;
				try {
					HttpResponse httpResponse = httpClient.execute(httpGet);
					Log.e(TAG,"相应码"+httpResponse.getStatusLine().getStatusCode());
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity entity = httpResponse.getEntity();
						response = EntityUtils.toString(entity, "utf-8");
						Log.e(TAG,"response是"+response);
						Message message = new Message();
						message.what = SHOW_RESPONSE;
						// The handler reads the response field, not obj.
						message.obj = response;
						mMessageHandler.sendMessage(message);
					} else {
						mMessageHandler.sendEmptyMessage(SHOW_RESPONSE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mMessageHandler.sendEmptyMessage(SHOW_RESPONSE);
				}
			}
		}).start();
	}
	                
	/**
	 * Statuses other than "success" or "fail" are ignored, and on failure no login listener is
	 * installed.
	 */
	private void initSDK() {
		//需要在Activity onCreate 中调用 调用SFOnlineHelper.onCreate(Activity
		//activity,SFOnlineInitListener initListener)来初始化SDK
		SFOnlineHelper.onCreate(context, new SFOnlineInitListener() {
			//初始化状态返回
			@Override
			public void onResponse(String status, String errMsg) {
				if (status.equalsIgnoreCase("success")) {
					Log.e(TAG,"初始化成功");
					//如果初始化成功，设置登陆回调监听器
					initLoginListener();
				} else if (status.equalsIgnoreCase("fail")) {
					Log.e(TAG,"初始化失败");
				}
			}
		});
	}
	//监听登陆的状态
	private void initLoginListener() {
		//监听登陆的回调
		SFOnlineHelper.setLoginListener(context, new SFOnlineLoginListener() {
			//登陆成功的回调
			@Override
			public void onLoginSuccess(final SFOnlineUser userinfo, Object customParams) {
				//游戏逻辑
				appId = userinfo.getProductCode();
				channelId = userinfo.getChannelId(); 
				userId = userinfo.getChannelUserId(); 
				token = userinfo.getToken(); 
				// Example: product P1, channel C2, user U3 and token T4 give
				// ?app=P1&sdk=C2&uin=U3&sess=T4 after LoginSuccessURL.
				String linkUrl="?app="+appId+"&sdk="+channelId+"&uin="+userId+"&sess="+token;
				Log.e("login","登录成功");
				sendRequestWithHttpClient(linkUrl);
			}
			//登陆失败的回调
			@Override
			public void onLoginFailed(String error, Object customParams) {
			}
			//注销，游戏中用户注销的回调
			@Override
			public void onLogout(Object customParams) {
				// Logs out of the SDK as well and reloads the page, which takes the game back to
				// its start.
				SFOnlineHelper.logout(context,"LoginOut");
				webView.reload();
				Log.e(TAG,"注销");
			}
		});
	}
	
		@Override
		public void onResume() {
			super.onResume();
			//游戏SDK接入
			//需要在Activity的onResume调用SFOnlineHelper.onResume(Activity activity)方法
			SFOnlineHelper.onResume(this);
		}
	
		/**
		 * 重启
		 */
		@Override
		public void onRestart() {
			super.onRestart();
			//游戏SDK接入
			//需要在Activity的onRestart调用SFOnlineHelper.onRestart(Activity activity)方法
			SFOnlineHelper.onRestart(this);
		
		}

		/**
		 * 停止
		 */
		@Override
		public void onStop() {
			super.onStop();
			//游戏SDK接入
			//需要在Activity的onStop 中调用SFOnlineHelper.onStop(Activity activity)方法
			SFOnlineHelper.onStop(this);
		}

		/**
		 * 暂停
		 */
		@Override
		public void onPause() {
			super.onPause();
			//游戏SDK接入
			//需要在Activity的onPause 中调用 SFOnlineHelper.onPause(Activity activity)方法
			SFOnlineHelper.onPause(this);
		}

		/**
		 * 销毁
		 */
		@Override
		public void onDestroy() {
			super.onDestroy();
			//游戏SDK接入
			//需要在Activity的onDestroy 中调用 SFOnlineHelper.onDestroy(Activity activity)方法
			SFOnlineHelper.onDestroy(this);
		}

		/**
		 * 退出
		 */
	@Override
	public void onBackPressed() {
		//游戏SDK接入
		//需要在Activity退出时，调用exit方法
		SFOnlineHelper.exit(this, new SFOnlineExitListener() {
	
			/**
			 * SDK 提供退出框
			 */
			@Override
			public void onSDKExit(boolean ret) {
				// Unlike QpOpenapi.out, this only finishes the activity and does not end the
				// process; when the SDK has no exit dialog, the app shows its own dialog, whose
				// button finishes the activity.
				if (ret) {
					finish();
				}
			}

			/**
			 * 游戏自带退出界面
			 */
			@Override
			public void onNoExiterProvide() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						MainActivity.this);
				dialog.setTitle("游戏自带退出界面");
				dialog.setPositiveButton("退出",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
				dialog.show();
			}
		});
	}
}
