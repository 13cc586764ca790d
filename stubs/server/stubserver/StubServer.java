/*
 * Serves each HTTP exchange on the JDK server by merging the raw query and, for urlencoded
 * requests, the UTF-8 body into one field map; a query field wins over a body field of the same
 * name. While holding the store's lock, handle chooses the reply from the path: version.xml is
 * built from the store's version fields, getIpInfo2.php echoes the caller's address, and a path
 * ending in Servlet goes to serve under "name?key". Any other path is looked up in the store's
 * files, with 404 on a miss. serve reads fields through p, filters with where, orders with newest,
 * cuts pages of ten with page and formats with rec and list, changing the shared store records in
 * place; an unknown call gives an empty reply.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Stand-in for the app's backend (userServlet, productServlet, gongqiuServlet, baojiaServlet,
 * pinzhongServlet, newsServlet, forumServlet, messageServlet, /apk/version.xml, pictures and
 * uploads) and for the outside IP lookup that utils/IPUtils calls, on the JDK's HTTP server. Each call is a POST to {base}/xxxServlet?key=..., its fields
 * in the query and a UTF-8 form body; the reply is computed from the {@link Store}: records joined
 * by "oooooo", fields by "===", each record ending in a filler field "#" (String.split drops
 * trailing empty fields), or a bare status such as -1. Dates are Unix seconds, pictures absolute URLs.
 */
public class StubServer implements HttpHandler {
	static final int PAGE = 10;
	static final String[] USER = { "id", "userid", "uname", "address", "phone", "face", "mtype", "cp", "sex",
			"nativeplace", "rank", "spacesta", "money", "scores", "xinyong", "jointime" },
			NEAR = { "id", "mtype", "userid", "sex", "cp", "rank", "phone", "logintime", "longitude", "latitude", "face" },
			GQ = { "id", "title", "litpic", "nativeplace", "pubdate", "saleday", "salend", "click", "shangshi",
					"pinzhong", "postname", "posttel", "description", "color" },
			GQ_ONE = { "id", "mid", "arcrank", "typeid", "pinzhong", "click", "sortrank", "title", "saleday", "salend",
					"postname", "posttel", "litpic", "description", "color", "nativeplace", "pubdate", "moreaddress" },
			GQ_USER = { "id", "mid", "arcrank", "typeid", "typename", "pinzhong", "click", "sortrank", "title", "saleday",
					"salend", "postname", "posttel", "litpic", "description", "color", "nativeplace", "pubdate", "moreaddress" },
			BJ = { "pinzhong", "guige", "price", "pts", "msg", "nativeplace", "dtime", "imgpath", "id", "mid", "aid",
					"arctitle", "username", "phone", "click", "typeid" },
			BJ_OLD = { "typename", "pinzhong", "guige", "price", "pts", "msg", "nativeplace", "dtime", "imgpath", "id",
					"mid", "aid", "arctitle", "username", "phone", "click", "typeid" },
			BJ_USER = { "typename", "pinzhong", "guige", "price", "pts", "msg", "nativeplace", "dtime", "imgpath", "id",
					"mid", "aid", "arctitle", "username", "phone", "click", "ischeck", "typeid" },
			BJ_GQ = { "id", "dtime", "guige", "price", "pts", "msg", "arctitle", "username", "phone", "typeid", "pinzhong",
					"imgpath", "nativeplace", "aid", "mid" },
			NEWS = { "id", "typeid", "sortrank", "title", "litpic", "color", "description" },
			THREAD = { "id", "fid", "author", "authorid", "subject", "dateline", "replies", "color", "face", "fname",
					"digest", "views" },
			PM = { "id", "fromid", "from", "toid", "to", "subject", "dateline", "message", "fromface", "toface", "new" };

	public final Store store;
	final HttpServer http;
	final String base;

	StubServer(int port) throws IOException {
		base = "http://127.0.0.1:" + port;
		store = new Store(base);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		http.start();
	}

	/** Serves on 127.0.0.1:port with a fresh store. */
	public static StubServer start(int port) throws IOException {
		return new StubServer(port);
	}

	public void stop() {
		http.stop(0);
	}

	/** Serves on the port of uriStr.properties until killed. */
	public static void main(String[] args) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream("src/main/resources/com/velvalia/net/uriStr.properties")) {
			p.load(in);
		}
		System.out.println("Stand-in server on " + start(URI.create(p.getProperty("uristr").trim()).getPort()).base);
	}

	public void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes(), out;
		String path = ex.getRequestURI().getPath(), type = "text/plain; charset=UTF-8";
		Map<String, String> q = new HashMap<>();
		form(q, ex.getRequestURI().getRawQuery());
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.contains("urlencoded"))
			form(q, new String(body, StandardCharsets.UTF_8));
		int code = 200;
		synchronized (store) {
			if (path.endsWith("/apk/version.xml")) {
				type = "text/xml; charset=UTF-8";
				out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><update><version>" + store.versionCode
						+ "</version><name>" + store.versionName + "</name><url>" + base + "/apk/" + store.apk
						+ "</url></update>").getBytes(StandardCharsets.UTF_8);
			} else if (path.endsWith("/getIpInfo2.php")) { // stands in for the outside IP lookup that IPUtils calls
				out = ("{\"code\":\"0\",\"data\":{\"ip\":\"" + ex.getRemoteAddress().getAddress().getHostAddress()
						+ "\"}}").getBytes(StandardCharsets.UTF_8);
			} else if (path.endsWith("Servlet")) {
				out = serve(path.substring(path.lastIndexOf('/') + 1) + "?" + q.get("key"), q, body)
						.getBytes(StandardCharsets.UTF_8);
			} else {
				out = store.files.get(path);
				type = path.endsWith(".apk") ? "application/vnd.android.package-archive"
						: path.endsWith(".png") ? "image/png" : "image/jpeg";
				if (out == null) {
					out = new byte[0];
					code = 404;
				}
			}
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	static void form(Map<String, String> q, String s) {
		if (s != null)
			for (String kv : s.split("&")) {
				String[] p = kv.split("=", 2);
				if (!p[0].isEmpty())
					q.putIfAbsent(URLDecoder.decode(p[0], StandardCharsets.UTF_8),
							p.length < 2 ? "" : URLDecoder.decode(p[1], StandardCharsets.UTF_8));
			}
	}

	String serve(String call, Map<String, String> q, byte[] body) {
		Store s = store;
		String now = "" + System.currentTimeMillis() / 1000;
		Map<String, String> m, g, t;
		List<Map<String, String>> l;
		switch (call) {
		// ---- userServlet
		case "userServlet?login":
			m = s.find(s.members, "userid", p(q, "userid"));
			if (m == null)
				m = s.find(s.members, "phone", p(q, "userid"));
			if (m == null)
				return "-1";
			if (!m.get("pwd").equals(p(q, "pwd")))
				return "-2";
			m.put("logintime", now);
			locate(m, q.get("lat"), q.get("lng"));
			return rec(m, USER);
		case "userServlet?register":
			if (s.find(s.members, "userid", p(q, "userid")) != null)
				return "-1";
			if (s.find(s.members, "phone", p(q, "phone")) != null)
				return "-2";
			m = s.add(s.members, "userid", p(q, "userid"), "pwd", p(q, "pwd"), "uname", p(q, "uname"), "address",
					p(q, "address"), "phone", p(q, "phone"), "face", "", "mtype", p(q, "mtype"), "cp", p(q, "cp"), "sex",
					"", "nativeplace", p(q, "nativeplace"), "rank", "10", "spacesta", "0", "money", "10", "scores", "0",
					"xinyong", "0", "jointime", now, "logintime", now, "latitude", "0", "longitude", "0", "ip", p(q, "ip"));
			locate(m, q.get("latitude"), q.get("longitude"));
			return rec(m, USER);
		case "userServlet?getUserNear":
			Map<String, String> me = s.find(s.members, "userid", p(q, "userid"));
			if (me != null)
				locate(me, q.get("latitude"), q.get("longitude"));
			double lat = num(q.get("latitude")), lng = num(q.get("longitude")), c = Math.cos(Math.toRadians(lat));
			l = where(s.members, x -> x != me);
			l.sort(Comparator.comparingDouble(x -> Math.pow(num(x.get("latitude")) - lat, 2)
					+ Math.pow((num(x.get("longitude")) - lng) * c, 2)));
			return list(page(l, q), NEAR);
		// ---- productServlet
		case "productServlet?getHome":
			List<String> home = new ArrayList<>();
			for (Map<String, String> x : top(newest(where(s.gongqiu, x -> "0".equals(x.get("arcrank"))), "sortrank"), 8))
				home.add("1===" + rec(x, GQ));
			for (Map<String, String> x : top(newest(where(s.news, x -> "0".equals(x.get("arcrank"))), "sortrank"), 6))
				home.add("2===" + rec(x, NEWS));
			for (Map<String, String> x : top(threads(s.threads), 6))
				home.add("3===" + rec(x, "id", "fid", "author", "authorid", "subject", "dateline", "replies", "color",
						"digest", "views", "face"));
			return String.join("oooooo", home);
		case "productServlet?getPzArray":
			return list(where(s.varieties, x -> x.get("typeid").equals(p(q, "typeid"))), "id", "name");
		case "productServlet?uploadFile":
			String dir = String.join("/", Arrays.stream(p(q, "ymd").split("/")).filter(x -> !x.isEmpty())
					.collect(Collectors.toList()));
			String file = "/uploads/" + dir + "/" + p(q, "img");
			s.files.put(file, body);
			s.uploads.put(p(q, "img"), base + file);
			return "1";
		case "productServlet?search":
			String kw = p(q, "keyword");
			switch (p(q, "type")) {
			case "1":
				return list(page(where(gongqiu(), x -> has(x, kw, "title", "pinzhong", "description", "typename")), q), GQ);
			case "2":
				return list(page(where(news(""), x -> has(x, kw, "title", "description", "body")), q), NEWS);
			case "3":
				return list(page(where(threads(s.threads), x -> has(x, kw, "subject", "message")), q), THREAD);
			}
			return "";
		// ---- gongqiuServlet
		case "gongqiuServlet?getAllGongqiu":
			String typeid = p(q, "typeid"), shangshi = p(q, "shangshi"), pz = p(q, "pinzhong");
			int mon = month(p(q, "shangshiqi"));
			boolean pzKnown = s.find(where(s.varieties, x -> x.get("typeid").equals(typeid)), "name", pz) != null;
			return list(page(where(gongqiu(), x -> (typeid.isEmpty() || typeid.equals(x.get("typeid")))
					&& (!shangshi.matches("供应|求购") || shangshi.equals(x.get("shangshi")))
					&& (!pzKnown || pz.equals(x.get("pinzhong"))) && (mon < 0 || inSeason(x, mon))), q), GQ);
		case "gongqiuServlet?getGongqiuById":
			g = s.byId(s.gongqiu, p(q, "gongqiuid"));
			if (g == null)
				return "";
			inc(g, "click");
			return rec(g, GQ_ONE);
		case "gongqiuServlet?getUserGongqiu":
			return list(page(newest(where(s.gongqiu, x -> x.get("mid").equals(p(q, "mid"))), "sortrank"), q), GQ_USER);
		case "gongqiuServlet?publishGongqiu":
			m = s.byId(s.members, p(q, "mid"));
			if (m == null)
				return "-1";
			g = s.add(s.gongqiu, "mid", m.get("id"), "arcrank", "0", "typeid", p(q, "typeid"), "typename",
					p(q, "typename").isEmpty() ? s.typenames.get(p(q, "typeid")) : p(q, "typename"), "bigtypeid",
					p(q, "bigtypeid"), "pinzhong", p(q, "pinzhong"), "click", "0", "sortrank", now, "pubdate", now,
					"shangshi", p(q, "shangshi"), "postname", p(q, "postname"), "posttel", p(q, "posttel"), "color", "",
					"ip", p(q, "ip"));
			edit(g, q);
			return g.get("id");
		case "gongqiuServlet?updateGongqiu":
			g = s.byId(s.gongqiu, p(q, "id"));
			if (g == null)
				return "-1";
			edit(g, q);
			g.put("pubdate", now);
			return "1";
		case "gongqiuServlet?refreshGongqiu":
			g = s.byId(s.gongqiu, p(q, "archiveId"));
			m = s.byId(s.members, p(q, "mid"));
			if (g == null || m == null || !g.get("mid").equals(m.get("id")))
				return "更新失败";
			if (Integer.parseInt(m.get("money")) < 1)
				return "金币不足，更新失败";
			inc(m, "money", -1);
			g.put("sortrank", now);
			return "更新成功，花费1金币，剩余" + m.get("money") + "金币";
		// ---- baojiaServlet
		case "baojiaServlet?publishBaojia":
			m = s.byId(s.members, p(q, "mid"));
			g = s.byId(s.gongqiu, p(q, "aid"));
			if (m == null || g == null && !p(q, "aid").isEmpty())
				return "0";
			String tid = p(q, "typeid").isEmpty() && g != null ? g.get("typeid") : p(q, "typeid");
			s.add(s.baojia, "aid", g == null ? "" : g.get("id"), "arctitle", g == null ? "" : "NULL".equals(g.get("title"))
					? g.get("pinzhong") + ":" + g.get("postname") : g.get("title"), "mid", m.get("id"), "typeid", tid,
					"typename", s.typenames.getOrDefault(tid, ""), "pinzhong", p(q, "pinzhong"), "guige", p(q, "guige"),
					"price", p(q, "price"), "pts", p(q, "pts"), "msg", p(q, "msg"), "nativeplace", p(q, "nativeplace"),
					"username", p(q, "username"), "phone", p(q, "phone"), "imgpath", s.url(p(q, "imgpath")).isEmpty() ? "N"
					: s.url(p(q, "imgpath")), "dtime", now, "click", "0", "ischeck", "1", "rank", p(q, "rank"),
					"ip", p(q, "ip"), "latitude", p(q, "latitude"), "longitude", p(q, "longitude"));
			return bonus(m, s.baojia, "mid", "dtime");
		case "baojiaServlet?getAllBaojia":
			Set<String> ids = new HashSet<>(Arrays.asList(p(q, "stypeid").replaceAll("[()\\s]", "").split(",")));
			ids.removeAll(Arrays.asList("0", "", "all"));
			String pzname = p(q, "pzname");
			return list(page(newest(where(s.baojia, x -> (ids.isEmpty() || ids.contains(x.get("typeid")))
					&& (pzname.matches("|all") || pzname.equals(x.get("pinzhong")))), "dtime"), q), BJ);
		case "baojiaServlet?getBaojiaByGongqiu":
			l = page(newest(where(s.baojia, x -> x.get("aid").equals(p(q, "gongqiuid"))), "dtime"), q);
			Collections.reverse(l);
			return list(l, BJ_GQ);
		case "baojiaServlet?getBaojiaByGongqiuForOld":
			String aid = p(q, "aid");
			return list(page(newest(where(s.baojia, x -> aid.isEmpty() ? x.get("mid").equals(p(q, "mid"))
					: x.get("aid").equals(aid)), "dtime"), q), BJ_OLD);
		case "baojiaServlet?getUserBaojia":
			return list(page(newest(where(s.baojia, x -> x.get("mid").equals(p(q, "mid"))), "dtime"), q), BJ_USER);
		// ---- pinzhongServlet
		case "pinzhongServlet?getPinzhong":
			m = null;
			for (Map<String, String> x : s.varieties)
				if (x.get("name").equals(p(q, "pinzhong")) && (m == null || x.get("typeid").equals(p(q, "typeid"))))
					m = x;
			if (m == null)
				return "-1";
			inc(m, "click");
			return rec(m, "typeid", "click", "name", "senddate", "litpic", "body", "typename");
		// ---- newsServlet
		case "newsServlet?getAllNews":
			l = news(p(q, "typeid"));
			String text = list(page(l, q), NEWS);
			if (!p(q, "type").equals("0"))
				return text;
			String pics = list(top(where(l, x -> !x.get("litpic").isEmpty()), 5), NEWS);
			return text.isEmpty() ? pics : pics + "oooooo" + text;
		case "newsServlet?getNewsDetail":
			m = s.byId(s.news, p(q, "newsid"));
			if (m == null)
				return "";
			inc(m, "click");
			return rec(m, "id", "sortrank", "title", "source", "writer", "body", "click");
		case "newsServlet?getNewsComment":
			return list(where(s.newsComments, x -> x.get("aid").equals(p(q, "newsid"))), "username", "note", "dateline", "rank");
		case "newsServlet?publishNewsComment":
			m = s.byId(s.members, p(q, "mid"));
			if (m == null || s.byId(s.news, p(q, "aid")) == null || p(q, "note").isEmpty())
				return "0";
			s.add(s.newsComments, "aid", p(q, "aid"), "mid", m.get("id"), "username", m.get("userid"), "note", p(q, "note"),
					"dateline", now, "rank", m.get("rank"), "userip", p(q, "userip"));
			return bonus(m, s.newsComments, "mid", "dateline");
		case "newsServlet?getUserNews":
			return list(page(newest(where(s.news, x -> x.get("mid").equals(p(q, "mid"))), "sortrank"), q),
					"id", "typeid", "sortrank", "title", "color", "click", "arcrank");
		case "newsServlet?publishNews":
			m = s.byId(s.members, p(q, "mid"));
			String content = p(q, "content");
			if (m == null || content.isEmpty())
				return "-1";
			return s.add(s.news, "typeid", "169", "sortrank", now, "title", cut(content.split("\n")[0], 20), "source", "",
					"writer", m.get("userid"), "litpic", "", "color", "", "description", cut(content.replace('\n', ' '), 60), "body",
					html(content), "click", "0", "arcrank", "0", "mid", m.get("id"), "ip", p(q, "ip")).get("id");
		// ---- forumServlet
		case "forumServlet?listArticle":
			String fid = p(q, "fid"), remen = p(q, "remen");
			long since = System.currentTimeMillis() / 1000 - 86400L * ("1".equals(remen) ? 3 : "2".equals(remen) ? 7 : 30);
			l = where(threads(s.threads), x -> (fid.matches("|-1") || fid.equals(x.get("fid")))
					&& (!"1".equals(p(q, "jinghua")) || !"0".equals(x.get("digest")))
					&& (!"1".equals(p(q, "huifu")) || !"0".equals(x.get("replies")))
					&& (!remen.matches("[123]") || Long.parseLong(x.get("dateline")) >= since));
			if (remen.matches("[123]"))
				l = newest(l, "views");
			return list(page(l, q), THREAD);
		case "forumServlet?getForumDetail":
			t = s.byId(s.threads, p(q, "forumid"));
			if (t == null)
				return "";
			inc(t, "views");
			return rec(t, "fid", "id", "author", "subject", "dateline", "message", "=1", "replies");
		case "forumServlet?getLatestComment":
			l = where(s.posts, x -> x.get("tid").equals(p(q, "forumid")));
			int limit = (int) num(q.get("limit"));
			return list(limit > 0 ? l.subList(Math.max(0, l.size() - limit), l.size()) : page(l, q),
					"id", "author", "dateline", "message", "floor", "face");
		case "forumServlet?publishForumComment":
			t = s.byId(s.threads, p(q, "tid"));
			m = s.byId(s.members, p(q, "userid"));
			if (t == null || m == null || p(q, "message").isEmpty())
				return "0";
			inc(t, "replies");
			s.add(s.posts, "tid", t.get("id"), "fid", t.get("fid"), "authorid", m.get("id"), "author", m.get("userid"),
					"message", html(p(q, "message")), "dateline", now, "floor", t.get("replies"), "face", m.get("face"),
					"userip", p(q, "userip"));
			return bonus(m, s.posts, "authorid", "dateline");
		case "forumServlet?publishForum":
			m = s.byId(s.members, p(q, "userid"));
			String board = s.boards.get(p(q, "fid"));
			if (m == null || board == null || p(q, "title").isEmpty())
				return "-1";
			return s.add(s.threads, "fid", p(q, "fid"), "fname", board, "authorid", m.get("id"), "author", m.get("userid"),
					"subject", p(q, "title"), "message", html(p(q, "content")), "dateline", now, "replies", "0", "views", "0",
					"color", "", "digest", "0", "displayorder", "0", "face", m.get("face"), "userip", p(q, "userip")).get("id");
		case "forumServlet?getUserForum":
			return list(page(newest(where(s.threads, x -> x.get("authorid").equals(p(q, "mid"))), "dateline"), q),
					"id", "fid", "dateline", "subject", "color", "replies", "views", "displayorder", "face");
		// ---- messageServlet
		case "messageServlet?getPersonMessage":
			String mid = p(q, "mid");
			l = newest(where(s.pms, x -> x.get("fromid").equals(mid) || x.get("toid").equals(mid)), "id");
			l = "1".equals(p(q, "fromstart")) ? top(l, PAGE * (int) Math.max(1, num(q.get("page")))) : page(l, q);
			String pms = list(l, PM);
			if (!"1".equals(p(q, "fromstart")))
				for (Map<String, String> x : l)
					if (x.get("toid").equals(mid))
						x.put("new", "0");
			return pms;
		case "messageServlet?getSystemMessage":
			l = newest(new ArrayList<>(s.sysmsgs), "dateline");
			l = "1".equals(p(q, "fromstart")) ? top(l, PAGE * (int) Math.max(1, num(q.get("page")))) : page(l, q);
			return list(l, "id", "title", "content", "dateline");
		case "messageServlet?publishNewPM":
			m = s.byId(s.members, p(q, "fromid"));
			Map<String, String> to = s.find(s.members, "userid", p(q, "toname"));
			if (to == null)
				return "0";
			if (m == null || p(q, "msg").isEmpty())
				return "-1";
			s.add(s.pms, "fromid", m.get("id"), "from", m.get("userid"), "toid", to.get("id"), "to", to.get("userid"),
					"subject", cut(p(q, "msg"), 10), "dateline", now, "message", p(q, "msg"), "fromface", m.get("face"),
					"toface", to.get("face"), "new", "1");
			return "1";
		case "messageServlet?getChat":
			String a = p(q, "fromid"), b = p(q, "toid");
			return list(page(where(s.pms, x -> x.get("fromid").equals(a) && x.get("toid").equals(b)
					|| x.get("fromid").equals(b) && x.get("toid").equals(a)), q), PM);
		}
		return "";
	}

	/**
	 * A member's first record of a day in l (the member's id under key mk, the date under dk)
	 * earns 1 金币 at VIP rank 100+ ("-2"), else 10 小豆 ("-3"); later ones "-1".
	 */
	static String bonus(Map<String, String> m, List<Map<String, String>> l, String mk, String dk) {
		long now = System.currentTimeMillis() / 1000;
		if (where(l, x -> x.get(mk).equals(m.get("id")) && now - num(x.get(dk)) < 86400).size() > 1)
			return "-1";
		boolean vip = num(m.get("rank")) >= 100;
		inc(m, vip ? "money" : "scores", vip ? 1 : 10);
		return vip ? "-2" : "-3";
	}

	/** The fields a post's publisher and editor both send. */
	void edit(Map<String, String> g, Map<String, String> q) {
		for (String k : new String[] { "saleday", "salend", "nativeplace", "moreaddress", "description" })
			g.put(k, p(q, k));
		g.put("title", p(q, "title").isEmpty() ? "NULL" : p(q, "title"));
		if (!p(q, "litpic").isEmpty() || !g.containsKey("litpic"))
			g.put("litpic", store.url(p(q, "litpic")));
	}

	List<Map<String, String>> gongqiu() {
		return newest(where(store.gongqiu, x -> "0".equals(x.get("arcrank"))), "sortrank");
	}

	List<Map<String, String>> news(String typeid) {
		return newest(where(store.news, x -> "0".equals(x.get("arcrank"))
				&& (typeid.isEmpty() || typeid.equals(x.get("typeid")))), "sortrank");
	}

	/** Shown threads: pinned first, then the newest. */
	static List<Map<String, String>> threads(List<Map<String, String>> all) {
		return newest(where(all, x -> Long.parseLong(x.get("displayorder")) >= 0), "displayorder", "dateline");
	}

	static boolean inSeason(Map<String, String> g, int m) {
		int a = month(g.get("saleday")), b = month(g.get("salend"));
		return a < 0 || b < 0 || (a <= b ? a <= m && m <= b : m >= a || m <= b);
	}

	static int month(String s) {
		return s != null && s.matches("\\d{1,2}月") ? Integer.parseInt(s.substring(0, s.length() - 1)) : -1;
	}

	static boolean has(Map<String, String> x, String kw, String... keys) {
		for (String k : keys)
			if (x.getOrDefault(k, "").toLowerCase().contains(kw.toLowerCase()))
				return true;
		return false;
	}

	static String p(Map<String, String> q, String k) {
		return Store.clean(q.get(k));
	}

	static double num(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static void locate(Map<String, String> m, String lat, String lng) {
		if (num(lat) != 0 || num(lng) != 0) {
			m.put("latitude", "" + num(lat));
			m.put("longitude", "" + num(lng));
		}
	}

	static void inc(Map<String, String> m, String k, int... by) {
		m.put(k, "" + (Long.parseLong(m.get(k)) + (by.length > 0 ? by[0] : 1)));
	}

	static String cut(String s, int n) {
		return s.length() > n ? s.substring(0, n) : s;
	}

	static String html(String s) {
		return s.replace("<", "&lt;").replace("\n", "<br>");
	}

	static List<Map<String, String>> where(List<Map<String, String>> l, Predicate<Map<String, String>> f) {
		return l.stream().filter(f).collect(Collectors.toList());
	}

	/** Sorted by numeric fields in turn, largest first; on a tie, the newer record first. */
	static List<Map<String, String>> newest(List<Map<String, String>> l, String... keys) {
		Comparator<Map<String, String>> c = Comparator.comparingLong(x -> 0L);
		for (String k : keys)
			c = c.thenComparingLong(x -> -Long.parseLong(x.get(k)));
		l.sort(c.thenComparingLong(x -> -Long.parseLong(x.get("id"))));
		return l;
	}

	static List<Map<String, String>> top(List<Map<String, String>> l, int n) {
		return new ArrayList<>(l.subList(0, Math.min(n, l.size())));
	}

	/** Page "page" (1-based) of PAGE records; past the end, none. */
	static List<Map<String, String>> page(List<Map<String, String>> l, Map<String, String> q) {
		int from = PAGE * ((int) Math.max(1, num(q.get("page"))) - 1);
		return from >= l.size() ? new ArrayList<>() : top(l.subList(from, l.size()), PAGE);
	}

	/** One record: the fields in order ("=x" is the literal x), then the filler field. */
	static String rec(Map<String, String> m, String... keys) {
		StringBuilder b = new StringBuilder();
		for (String k : keys)
			b.append(k.startsWith("=") ? k.substring(1) : m.getOrDefault(k, "")).append("===");
		return b.append("#").toString();
	}

	static String list(List<Map<String, String>> l, String... keys) {
		return l.stream().map(x -> rec(x, keys)).collect(Collectors.joining("oooooo"));
	}
}
