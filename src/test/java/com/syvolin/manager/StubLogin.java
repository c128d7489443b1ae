package com.syvolin.manager;

import com.syvolin.https.MyHttpHelper;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.SecurityUtil;

import net.sourceforge.simcpux.MD5;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

/**
 * Base of the managers' tests: the stand-in server runs and starts each test from its data file;
 * token() logs in as LoginUserActivity sends it and gives the web token.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubLogin {

	@BeforeClass
	public static void startServer() {
		// Tests call start() again to get the base URL, so it gives the same address each time.
		StubServer.start();
	}

	@Before
	public void resetServer() {
		// Restoring the data file before each test keeps balances, orders and bindings from
		// leaking between tests.
		StubServer.reset();
	}

	/** Runs r with the server out of reach: every request goes through a proxy on a closed port. */
	static void offline(Runnable r) {
		ProxySelector direct = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				// Nothing listens on loopback port 1, so every connection fails.
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			r.run();
		} finally {
			// The default selector comes back even if r throws, so later tests reach the server
			// again.
			ProxySelector.setDefault(direct);
		}
	}

	static String token(String name, String password) throws Exception {
		// The encrypted password is URL-encoded because its text may hold + or =.
		String sent = URLEncoder.encode(SecurityUtil.encrypt(password, MD5.getMessageDigest(name.getBytes())), "utf-8");
		String answer = MyHttpHelper.sendPost(MyConstance.SYSTEMUSER_LOGIN_URL, "username=" + name + "&password=" + sent);
		return new JSONObject(answer).getString("web_token");
	}
}
