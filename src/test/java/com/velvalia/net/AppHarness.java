package com.velvalia.net;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.velvalia.net.utils.GetConnParams;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import stubserver.Store;
import stubserver.StubServer;

/**
 * Runs the app's screens under Robolectric against the stand-in server, started fresh on the port
 * of uriStr.properties for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	protected StubServer server;
	protected Store store;
	private HttpServer front;
	private final Map<String, Object[]> answers = new ConcurrentHashMap<String, Object[]>();

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(URI.create(GetConnParams.getConnUri()).getPort());
		store = server.store;
		MainActivity.loginedUsername = "";
		MainActivity.nologindays = 0;
	}

	@After
	public void stopServer() {
		if (front != null)
			front.stop(0);
		else
			server.stop();
	}

	/**
	 * From now on calls whose URL contains call (such as "productServlet?key=getPinzhong") get status and body, as a
	 * failing or odd backend answers; status 0 drops the connection unanswered. Other calls go on to the stand-in.
	 */
	public void answer(String call, int status, String body) throws Exception {
		answers.put(call, new Object[] { status, body });
		if (front != null)
			return;
		server.stop();
		front = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				URI.create(GetConnParams.getConnUri()).getPort()), 0);
		front.createContext("/", ex -> {
			for (Map.Entry<String, Object[]> e : answers.entrySet())
				if (ex.getRequestURI().toString().contains(e.getKey())) {
					ex.getRequestBody().readAllBytes();
					if ((Integer) e.getValue()[0] != 0) {
						byte[] out = ((String) e.getValue()[1]).getBytes("UTF-8");
						ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
						ex.sendResponseHeaders((Integer) e.getValue()[0], out.length == 0 ? -1 : out.length);
						ex.getResponseBody().write(out);
					}
					ex.close();
					return;
				}
			server.handle(ex);
		});
		front.start();
	}

	/** Idles the main looper, to which the app's worker threads post, until cond holds. */
	public static void waitFor(Callable<Boolean> cond) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(getMainLooper()).idle();
			if (cond.call())
				return;
			Thread.sleep(20);
		}
		assertTrue("timed out", cond.call());
	}

	/** Waits for the server's reply to reach the screen, then for v to show text. */
	public static void waitForText(final TextView v, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return v.getText().toString().contains(text);
			}
		});
	}

	/** The newest dialog once it shows, after waiting for it. */
	public static AlertDialog waitForDialog(final String message) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** POSTs a form to the stand-in server, as the app's own calls do, and returns the reply. */
	public static String post(String call, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(GetConnParams.getConnUri() + "/" + call).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream os = c.getOutputStream()) {
			os.write(body.toString().getBytes("UTF-8"));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(out);
		}
		return out.toString("UTF-8").trim();
	}

	/** Registers a member through the server's register key (广州市天河区), returning its reply. */
	public static String register(String userid, String pwd, String phone) throws Exception {
		return post("userServlet?key=register", "nativeplace", "2501.005", "address", "广东省广州市天河区", "mtype",
				"农产品经纪人", "userid", userid, "pwd", pwd, "cp", "苹果香蕉", "phone", phone, "uname", "张三", "ip",
				"127.0.0.1", "latitude", "23.1", "longitude", "113.3");
	}

	/** Starts the app as the launcher does and logs the member in through the My tab's login form. */
	public static MainActivity loginThroughApp(String userid, String pwd) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.title_manage_page).performClick();
		shadowOf(getMainLooper()).idle();
		((TextView) main.findViewById(R.id.userNameEt)).setText(userid);
		((TextView) main.findViewById(R.id.userPwdEt)).setText(pwd);
		main.findViewById(R.id.loginBtn).performClick();
		waitForDialog("登录成功！").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		return main;
	}

	/** A finger moved over root from (x0, y0) to (x1, y1) in ten steps (a tap where both are the same). */
	public static void drag(View root, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++)
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10,
					y0 + (y1 - y0) * i / 10, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
		shadowOf(getMainLooper()).idle();
	}

	/** Pulls a pull-down list down at its top (refresh) or up at its end (next page). */
	public static void pull(ListView lv, boolean down) {
		lv.setSelection(down ? 0 : lv.getCount() - 1);
		shadowOf(getMainLooper()).idle();
		int y = lv.getHeight() - 10;
		drag(lv, 10, y, 10, down ? y + 300 : y - 300);
	}

	/** The rows of the app's own adapter, whatever header/footer wrappers the list put around it. */
	public static int items(ListView lv) {
		ListAdapter a = lv.getAdapter();
		while (a instanceof HeaderViewListAdapter)
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		return a == null ? 0 : a.getCount();
	}

	/** Focuses the field as a tap does (Robolectric's getCurrentFocus is set by hand) and types text in it. */
	public static void type(Activity a, TextView field, String text) {
		field.requestFocus();
		shadowOf(a).setCurrentFocus(field);
		field.setText(text);
		shadowOf(getMainLooper()).idle();
	}

	/** Clicks the shown view that reads text (the settings buttons have no ids). */
	public static void clickText(Activity a, String text) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found)
			if (v.isShown() && v.performClick())
				return;
		fail("no " + text);
	}

	/** The text of view id in row of the list, as its adapter draws it. */
	public static String text(ListView lv, int row, int id) {
		return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
	}

	public static boolean shown(View v) {
		return v != null && v.isShown();
	}
}
