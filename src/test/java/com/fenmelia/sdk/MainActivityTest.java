package com.fenmelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talvenor.bt.qipa.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity activity;
	private ShadowWebView webView;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		X5WebView x5 = activity.findViewById(R.id.qp_webview);
		webView = shadowOf((android.webkit.WebView) x5.getView());
	}

	@Test
	public void startLoadsGameAndRegistersBridge() {
		assertEquals("https://game.example/game/index.php?yj_pf=8_1001", webView.getLastLoadedUrl());
		assertNotNull(webView.getJavascriptInterface("qpopenapi"));
	}
}
