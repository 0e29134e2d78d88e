package com.fenmelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineUser;
import com.talvenor.bt.qipa.R;

import example.login.LoginCheckServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String GAME_URL = "https://game.example/game/index.php?yj_pf=8_1001";
	private MainActivity activity;
	private ShadowWebView webView;
	private MainActivity.QpOpenapi bridge;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		X5WebView x5 = activity.findViewById(R.id.qp_webview);
		webView = shadowOf((android.webkit.WebView) x5.getView());
		bridge = (MainActivity.QpOpenapi) webView.getJavascriptInterface("qpopenapi");
	}

	/** Idles the main looper until done holds, for at most 10 s: the login check runs on its own thread. */
	private void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void startLoadsGameAndRegistersBridge() {
		assertEquals(GAME_URL, webView.getLastLoadedUrl());
		assertNotNull(bridge);
	}

	@Test
	public void loginHandsCheckedAccountToPage() throws Exception {
		LoginCheckServer server = new LoginCheckServer();
		try {
			SFOnlineHelper.signIn(new SFOnlineUser("app7", "ch3", "user42", "tok9"));
			bridge.login();
			idleUntil(() -> webView.getLastLoadedUrl().startsWith("javascript:getResult('login',"));
		} finally {
			server.stop();
		}
		String url = webView.getLastLoadedUrl();
		String quoted = url.substring("javascript:getResult('login',".length(), url.length() - 1);
		JSONObject login = new JSONObject((String) new JSONTokener(quoted).nextValue());
		assertEquals("user42", login.getString("userId"));
		assertEquals("app7", login.getString("appId"));
		assertEquals("ch3", login.getString("channelId"));
		assertEquals("tok9", login.getString("token"));
	}

	@Test
	public void failedLoginCheckShowsDialog() throws Exception {
		LoginCheckServer server = new LoginCheckServer();
		try {
			SFOnlineHelper.signIn(new SFOnlineUser("app7", "ch3", "user42", ""));
			bridge.login();
			idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		} finally {
			server.stop();
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("验证失败", shadowOf(dialog).getMessage().toString());
		assertEquals(GAME_URL, webView.getLastLoadedUrl());
	}

	@Test
	public void logoutSignsOutAndReloadsPage() {
		SFOnlineHelper.signIn(new SFOnlineUser("app7", "ch3", "user42", "tok9"));
		bridge.loginout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, webView.getReloadInvocations());
	}
}
