package com.fenmelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineUser;
import com.talvenor.bt.qipa.R;

import example.login.LoginCheckServer;

import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Loaded at start; after a failed login it must still be the last URL, which shows no result
	 * reached the page.
	 */
	private static final String GAME_URL = "https://game.example/game/index.php?yj_pf=8_1001";
	/**
	 * The page's role JSON with %s as the level; assertRoleData checks the renamed fields the SDK
	 * receives.
	 */
	private static final String ROLE = "{\"serverid\":\"2\",\"servername\":\"十五服\",\"roleid\":\"245\","
			+ "\"rolename\":\"电信2222\",\"rolelevel\":\"%s\",\"rolecreatetime\":\"1371288777\"}";
	private MainActivity activity;
	private android.webkit.WebView view;
	private ShadowWebView webView;
	private MainActivity.QpOpenapi bridge;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs main-looper tasks queued during setup, including ones delayed up to 10 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		X5WebView x5 = activity.findViewById(R.id.qp_webview);
		// The WebView shadow works on the platform class, so the view behind the X5 wrapper is
		// cast to it.
		view = (android.webkit.WebView) x5.getView();
		webView = shadowOf(view);
		bridge = (MainActivity.QpOpenapi) webView.getJavascriptInterface("qpopenapi");
	}

	/**
	 * Signs user42 in to the SDK stand-in with this token and calls the page's login() with the login-check
	 * server up or down; the check runs on its own thread, so idles the main looper until done holds, at most 10 s.
	 */
	private void loginUntil(String token, boolean serverUp, BooleanSupplier done) throws Exception {
		// Null leaves nothing listening, so the check's connection fails.
		LoginCheckServer server = serverUp ? new LoginCheckServer() : null;
		try {
			SFOnlineHelper.signIn(new SFOnlineUser("app7", "ch3", "user42", token));
			bridge.login();
			// At most 1000 rounds of 10 ms, about 10 s; the check runs on another thread, and each
			// idle runs what it posted back.
			for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		} finally {
			// Stopped even when a step throws, so the next login test can bind the port again.
			if (server != null) {
				server.stop();
			}
		}
		assertTrue(done.getAsBoolean());
	}

	/** What the SDK stand-in logged, oldest first. */
	private static String sdkLog() {
		StringBuilder log = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SFOnlineHelper")) {
			log.append(item.msg).append('\n');
		}
		return log.toString();
	}

	private static String lastActivityLog() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(MainActivity.class.getName());
		return logs.get(logs.size() - 1).msg;
	}

	private static void assertRoleData(String key, String level, String log) throws Exception {
		// Keeps the first line beginning "setData key "; with none, indexOf gives -1 and substring
		// throws, failing the test.
		String line = log.substring(log.indexOf("setData " + key + " ")).split("\n")[0];
		JSONObject data = new JSONObject(line.substring(("setData " + key + " ").length()));
		// Page keys arrive renamed: roleid as roleId, serverid as zoneId, servername as zoneName.
		assertEquals("245", data.getString("roleId"));
		assertEquals("电信2222", data.getString("roleName"));
		assertEquals(level, data.getString("roleLevel"));
		assertEquals("2", data.getString("zoneId"));
		assertEquals("十五服", data.getString("zoneName"));
	}

	@Test
	public void startLoadsGameAndRegistersBridge() {
		assertEquals(GAME_URL, webView.getLastLoadedUrl());
		assertNotNull(bridge);

		// the bridge stays with the game's own pages; other pages open in the browser
		assertFalse(webView.getWebViewClient().shouldOverrideUrlLoading(view, "https://game.example/game/main.php"));
		assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(view, "https://other.example/"));
		assertEquals("https://other.example/", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void loginHandsCheckedAccountToPage() throws Exception {
		loginUntil("tok9", true, () -> webView.getLastLoadedUrl().startsWith("javascript:getResult('login',"));
		String url = webView.getLastLoadedUrl();
		// Strips the prefix and the closing parenthesis, leaving the quoted argument '{...}';
		// JSONTokener reads that single-quoted literal as a String, which is then parsed as JSON.
		String quoted = url.substring("javascript:getResult('login',".length(), url.length() - 1);
		JSONObject login = new JSONObject((String) new JSONTokener(quoted).nextValue());
		assertEquals("user42", login.getString("userId"));
		assertEquals("app7", login.getString("appId"));
		assertEquals("ch3", login.getString("channelId"));
		assertEquals("tok9", login.getString("token"));
	}

	@Test
	public void failedLoginCheckShowsDialog() throws Exception {
		// With the server up, the empty token alone makes the check fail.
		loginUntil("", true, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("验证失败", shadowOf(dialog).getMessage().toString());
		assertEquals(GAME_URL, webView.getLastLoadedUrl());

		// the check server can't be reached: the same dialog
		loginUntil("tok9", false, () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		assertEquals("验证失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(GAME_URL, webView.getLastLoadedUrl());
	}

	@Test
	public void logoutSignsOutAndReloadsPage() {
		SFOnlineHelper.signIn(new SFOnlineUser("app7", "ch3", "user42", "tok9"));
		bridge.loginout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, webView.getReloadInvocations());
	}

	@Test
	public void dialogShowsMessage() {
		bridge.dialog("你好");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("你好", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void payAsksSdkInFenAndWholePricesOnly() {
		bridge.pay("{\"cpbill\":\"b1\",\"productname\":\"元宝\",\"price\":\"6\",\"extension\":\"x\"}");
		assertEquals("pay 600 元宝 1 b1_x\n", sdkLog());
		assertEquals("失败unpaid", lastActivityLog());

		bridge.pay("{\"cpbill\":\"b2\",\"productname\":\"元宝\",\"price\":\"6.5\",\"extension\":\"x\"}");
		// 6.5 is not whole: the SDK log is unchanged, so pay was never called, and the activity
		// logs its error path instead.
		assertEquals("pay 600 元宝 1 b1_x\n", sdkLog());
		assertTrue(lastActivityLog().startsWith("进入了支付异常"));
	}

	@Test
	public void updateRoleReportsLevelUpOrCreation() throws Exception {
		bridge.updateRole(String.format(ROLE, "10"));
		assertRoleData("levelup", "10", sdkLog());
		bridge.updateRole(String.format(ROLE, "1"));
		// Level 10 reported levelup and level 1 createrole; the log accumulates, and
		// assertRoleData finds each key's first line.
		assertRoleData("createrole", "1", sdkLog());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:getResult('updaterole','{\"status\":\"1\"}')", webView.getLastLoadedUrl());
	}

	@Test
	public void entergameSetsRoleData() throws Exception {
		bridge.entergame(String.format(ROLE, "10"));
		String log = sdkLog();
		// setRoleData comes first, with the role's fields in positional order.
		assertTrue(log.startsWith("setRoleData 245 电信2222 10 2 十五服\n"));
		assertRoleData("levelup", "10", log);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:getResult('entergame','{\"status\":\"1\"}')", webView.getLastLoadedUrl());
	}

	@Test
	public void outFinishesAndExitsWithZero() {
		final int[] status = {-1};
		// Allows everything except exit, which records the code and throws, so System.exit cannot
		// stop the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit trapped");
			}
		});
		try {
			SFOnlineHelper.exitBox(false); // the user cancels the SDK's exit box: the game goes on
			bridge.out();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(activity.isFinishing());
			SFOnlineHelper.exitBox(null);
			try {
				bridge.out();
				shadowOf(Looper.getMainLooper()).idle();
			} catch (SecurityException e) {
				// System.exit(0), trapped
			}
		} finally {
			// Reset so later tests see no exit box, even if an assertion above failed.
			SFOnlineHelper.exitBox(null);
			System.setSecurityManager(null);
		}
		assertEquals(0, status[0]);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyShowsGameExitDialog() {
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("游戏自带退出界面", shadowOf(dialog).getTitle().toString());
		assertFalse(activity.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
