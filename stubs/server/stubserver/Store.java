package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend (its database): the one in-memory store that every key of
 * {@link StubServer} reads and writes. A record is a map of field name to text, its "id" is its
 * 1-based position in its list. What the app cannot create itself (varieties, news, system
 * messages, forum boards, the current version and its APK, news pictures) is loaded at start from
 * stubs/server/data, relative to the working directory.
 */
public class Store {
	public static final String DATA = "stubs/server/data/";
	public final List<Map<String, String>> members = new ArrayList<>(), gongqiu = new ArrayList<>(),
			baojia = new ArrayList<>(), varieties = new ArrayList<>(), news = new ArrayList<>(),
			newsComments = new ArrayList<>(), threads = new ArrayList<>(), posts = new ArrayList<>(),
			pms = new ArrayList<>(), sysmsgs = new ArrayList<>();
	/** fid → board name; small type id → type name. */
	public final Map<String, String> boards = new LinkedHashMap<>(), typenames = new HashMap<>();
	/** URL path → bytes (pictures, uploads, APK); uploaded file name → its absolute URL. */
	public final Map<String, byte[]> files = new HashMap<>();
	public final Map<String, String> uploads = new HashMap<>();
	/** The version that /apk/version.xml names; tests may set a newer one. */
	public int versionCode;
	public String versionName, apk;
	final String base;

	Store(String base) throws IOException {
		this.base = base;
		String date = "" + new File(DATA + "varieties.txt").lastModified() / 1000;
		for (String[] f : table("varieties.txt")) {
			typenames.put(f[0], f[1]);
			for (int i = 2; i + 1 < f.length; i += 2)
				add(varieties, "typeid", f[0], "typename", f[1], "name", f[i], "body", f[i + 1], "click", "0",
						"senddate", date, "litpic", "");
		}
		for (String[] f : table("news.txt"))
			add(news, "typeid", f[0], "sortrank", f[1], "title", f[2], "source", f[3], "writer", f[4],
					"litpic", f[5].isEmpty() ? "" : base + "/img/" + f[5], "color", f[6], "description", f[7],
					"body", f[8], "click", "0", "arcrank", "0", "mid", "0");
		for (String[] f : table("sysmsg.txt"))
			add(sysmsgs, "dateline", f[0], "title", f[1], "content", f[2]);
		for (String[] f : table("boards.txt"))
			boards.put(f[0], f[1]);
		String[] v = table("version.txt").get(0);
		versionCode = Integer.parseInt(v[0]);
		versionName = v[1];
		apk = v[2];
		for (String dir : new String[] { "img", "apk" })
			for (File f : new File(DATA + dir).listFiles())
				files.put("/" + dir + "/" + f.getName(), Files.readAllBytes(f.toPath()));
	}

	static List<String[]> table(String name) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(new File(DATA + name).toPath(), StandardCharsets.UTF_8))
			if (!line.isEmpty() && !line.startsWith("#"))
				rows.add(line.split("\t", -1));
		return rows;
	}

	/** Text as the reply format can carry it: no "=" (field separator) and no "oooooo" (record separator). */
	public static String clean(String s) {
		return s == null ? "" : s.trim().replace("=", "＝").replace("oooooo", "ｏｏｏｏｏｏ");
	}

	/** Adds a record of the given field/value pairs with the next id and returns it. */
	public Map<String, String> add(List<Map<String, String>> list, String... kv) {
		Map<String, String> m = new HashMap<>();
		m.put("id", "" + (list.size() + 1));
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], clean(kv[i + 1]));
		list.add(m);
		return m;
	}

	public Map<String, String> find(List<Map<String, String>> list, String key, String value) {
		for (Map<String, String> m : list)
			if (!value.isEmpty() && value.equals(m.get(key)))
				return m;
		return null;
	}

	public Map<String, String> byId(List<Map<String, String>> list, String id) {
		try {
			return list.get(Integer.parseInt(id.trim()) - 1);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Absolute URL of an uploaded file name ("" for none). */
	String url(String name) {
		return name.startsWith("http") ? name : uploads.getOrDefault(name, "");
	}
}
