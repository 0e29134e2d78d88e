// Stand-in for the game's login-check server (https://login.example/yj/checklogin), which can't be had here:
// GET /yj/checklogin answers SUCCESS when app, sdk, uin and sess are all given and not empty, else FAIL.
// The tests start it on 127.0.0.1:443; stubs/hosts points login.example there. Its key and certificate for
// login.example are the tests' trust store (javax.net.ssl.trustStore), which the build makes with keytool.
package example.login;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LoginCheckServer {
	private final HttpsServer server;

	public LoginCheckServer() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/yj/checklogin", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> query = new HashMap<>();
				String raw = exchange.getRequestURI().getQuery();
				for (String pair : raw == null ? new String[0] : raw.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						query.put(pair.substring(0, eq), pair.substring(eq + 1));
					}
				}
				boolean ok = true;
				for (String name : new String[] {"app", "sdk", "uin", "sess"}) {
					String value = query.get(name);
					ok &= value != null && !value.isEmpty();
				}
				byte[] body = (ok ? "SUCCESS" : "FAIL").getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}
}
