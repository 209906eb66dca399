// Stand-in for the app's backend (every http://….example URL), which can't be had here: a JDK
// HttpServer doing the work of dj.html, ApiHandler.php and upgrade on the catalogue in
// catalogue.tsv, and serving generated media files. The app reaches it through
// http.proxyHost/http.proxyPort, so requests come in absolute form and are answered by path alone.
// https URLs come through https.proxyHost/https.proxyPort: a CONNECT tunnel to an HttpsServer with
// the self-signed certificate in backend.p12 (password "backend"), which a client has to trust.
// Log-in, password reset and the upgrade check are answered over TLS only.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class DjBackend {
	public static final String MEDIA = "http://media.music.example";
	/** Version that /upgrade reports as the latest; start() sets it back to the app's own code, 1. */
	public static Object version = 1;

	private static final Map<String, Integer> ORDER = Map.of("click_num", 5, "addtime", 7, "djtjtime", 8, "tjtime", 8);
	private static final Map<String, List<String[]>> catalogue = new HashMap<>();
	private static final Map<String, List<String>> collects = new HashMap<>();
	private static final Map<String, String> codes = new HashMap<>();
	private static final List<String[]> feedback = new ArrayList<>();
	private static final Set<String> TLS_ONLY = Set.of("login", "sendmsgreg", "lostpdw");
	private static final Random random = new Random();
	private static HttpServer server;
	private static HttpsServer tls;
	private static ServerSocket tunnel;
	private static SSLContext ssl;

	/** Starts on the given port (0: a free one) with the catalogue as shipped; returns the port. */
	public static synchronized int start(int port) throws IOException {
		stop();
		catalogue.clear();
		collects.clear();
		codes.clear();
		feedback.clear();
		version = 1;
		BufferedReader in = new BufferedReader(new InputStreamReader(
				DjBackend.class.getResourceAsStream("catalogue.tsv"), StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				String[] f = line.split("\t");
				catalogue.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
			}
		}
		in.close();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", DjBackend::handle);
		server.setExecutor(Executors.newCachedThreadPool(DjBackend::daemon));
		server.start();
		tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tls.setHttpsConfigurator(new HttpsConfigurator(ssl()));
		tls.createContext("/", DjBackend::handle);
		tls.setExecutor(Executors.newCachedThreadPool(DjBackend::daemon));
		tls.start();
		ServerSocket front = tunnel = new ServerSocket(0, 50, tls.getAddress().getAddress());
		InetSocketAddress to = tls.getAddress();
		daemon(() -> {
			try {
				while (true)
					tunnel(front.accept(), to);
			} catch (IOException closed) {
			}
		}).start();
		return server.getAddress().getPort();
	}

	/** The port for https.proxyPort while the stand-in runs. */
	public static synchronized int tunnelPort() {
		return tunnel.getLocalPort();
	}

	/** A TLS context that holds the stand-in's key and trusts its certificate. */
	public static synchronized SSLContext ssl() throws IOException {
		if (ssl == null) {
			try (InputStream in = DjBackend.class.getResourceAsStream("backend.p12")) {
				KeyStore store = KeyStore.getInstance("PKCS12");
				store.load(in, "backend".toCharArray());
				KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keys.init(store, "backend".toCharArray());
				TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trust.init(store);
				ssl = SSLContext.getInstance("TLS");
				ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
		return ssl;
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
		if (tls != null)
			tls.stop(0);
		tls = null;
		try {
			if (tunnel != null)
				tunnel.close();
		} catch (IOException ignored) {
		}
		tunnel = null;
	}

	/** Answers a CONNECT request on the client's socket, then joins it to the TLS server's port. */
	private static void tunnel(Socket client, InetSocketAddress to) {
		daemon(() -> {
			try (Socket c = client; Socket s = new Socket(to.getAddress(), to.getPort())) {
				InputStream in = c.getInputStream();
				for (int last = 0, b; last != 0x0d0a0d0a; last = last << 8 | b)
					if ((b = in.read()) < 0)
						return;
				c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				pipe(in, s.getOutputStream(), s);
				pipe(s.getInputStream(), c.getOutputStream(), c).join();
			} catch (IOException | InterruptedException ignored) {
			}
		}).start();
	}

	/** Copies in to out on a thread of its own; at the end of in, shuts the output of out's socket. */
	private static Thread pipe(InputStream in, OutputStream out, Socket outSocket) {
		Thread t = daemon(() -> {
			try {
				in.transferTo(out);
				outSocket.shutdownOutput();
			} catch (IOException ignored) {
			}
		});
		t.start();
		return t;
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "DjBackend");
		t.setDaemon(true);
		return t;
	}

	/** The last verification code sent to this phone (the SMS gateway is out of reach). */
	public static synchronized String lastCode(String phone) {
		return codes.get(phone);
	}

	/** Feedback received so far, each {content, contact, tag}. */
	public static synchronized List<String[]> feedback() {
		return new ArrayList<>(feedback);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = new HashMap<>();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String s : (ex.getRequestURI().getRawQuery() + "&" + body).split("&")) {
				int i = s.indexOf('=');
				if (i > 0)
					p.put(URLDecoder.decode(s.substring(0, i), StandardCharsets.UTF_8),
							URLDecoder.decode(s.substring(i + 1), StandardCharsets.UTF_8));
			}
			Object answer;
			if (!(ex instanceof HttpsExchange) && (path.equals("/upgrade") || TLS_ONLY.contains(p.getOrDefault("type", "")))) {
				ex.sendResponseHeaders(403, -1);
				return;
			}
			synchronized (DjBackend.class) {
				if (path.equals("/dj.html"))
					answer = dj(p);
				else if (path.equals("/ApiHandler.php"))
					answer = user(p);
				else if (path.equals("/upgrade"))
					answer = ok(obj("version", version, "downurl", MEDIA.replace("http:", "https:") + "/apk/" + p.get("apk_name") + ".apk",
							"upgradelog", "1.修复已知问题\n2.优化播放体验"));
				else
					answer = null;
			}
			if (answer != null)
				send(ex, 200, "application/json; charset=utf-8", json(answer).getBytes(StandardCharsets.UTF_8), 0);
			else
				media(ex, path);
		} finally {
			ex.close();
		}
	}

	private static Object dj(Map<String, String> p) {
		String no = p.getOrDefault("interfaceNo", ""), parent = p.get("parentId"), order = p.get("order");
		List<String[]> list = rows("song");
		Function<String[], Object> f = DjBackend::item;
		switch (no) {
		case "0001":
			list = sorted(list, "click_num");
			break;
		case "0002":
			String hanmai = rows("cat").stream().filter(c -> c[3].equals("喊麦")).findFirst().get()[1];
			list = where(list, s -> s[4].equals(hanmai));
			break;
		case "0003":
			list = rows("album");
			f = a -> obj("singerId", a[2], "singer", a[3], "albumId", a[1], "picLarge", MEDIA + "/pic/" + a[1] + ".png");
			break;
		case "0004":
			list = sorted(where(rows("video"), v -> parent == null || v[4].equals(parent)), order);
			break;
		case "0005":
			list = rows("rank");
			f = r -> obj("id", r[1], "name", r[2], "order", r[3]);
			break;
		case "0006":
			String[] rank = parent == null ? rows("rank").get(0) : find("rank", parent);
			list = sorted(where(list, s -> rank[4].equals("0") || s[4].equals(rank[4])), order == null ? rank[3] : order);
			break;
		case "0007":
			list = rows("cat");
			f = c -> obj("id", c[1], "type", Integer.valueOf(c[2]), "name", c[3], "pid", c[4]);
			break;
		case "0008":
			list = sorted(where(list, s -> s[4].equals(parent)), order);
			break;
		case "0009":
			list = where(list, s -> find("album", s[3])[2].equals(parent));
			break;
		case "0010":
			list = rows("key");
			f = k -> obj("name", k[1]);
			break;
		case "0011":
			String key = p.getOrDefault("keyword", "");
			list = sorted(where(list, s -> s[2].contains(key) || find("album", s[3])[3].contains(key)), "click_num");
			break;
		case "0012":
			list = new ArrayList<>();
			for (String id : collects.getOrDefault(p.get("uid"), List.of()))
				list.add(find("song", id));
			break;
		case "0013":
		case "0014":
			String uid = p.get("uid"), id = p.get("music_id");
			if (find("user", uid) == null)
				return fail("请先登录");
			if (find("song", id) == null)
				return fail("歌曲不存在");
			List<String> mine = collects.computeIfAbsent(uid, k -> new ArrayList<>());
			mine.remove(id);
			if (no.equals("0013"))
				mine.add(0, id);
			return obj("status", "200", "data", obj("music_id", id), "msg", no.equals("0013") ? "收藏成功" : "已取消收藏");
		default:
			return fail("未知接口");
		}
		int size = Integer.parseInt(p.getOrDefault("size", "20"));
		int from = (Integer.parseInt(p.getOrDefault("page", "1")) - 1) * size;
		List<Object> data = new ArrayList<>();
		for (String[] row : list.subList(Math.min(from, list.size()), Math.min(from + size, list.size())))
			data.add(f.apply(row));
		return ok(data);
	}

	private static Object user(Map<String, String> p) {
		String uname = p.get("uname");
		String[] u = rows("user").stream().filter(r -> r[2].equals(uname)).findFirst().orElse(null);
		switch (p.getOrDefault("type", "")) {
		case "login":
			return u != null && u[3].equals(p.get("pwd")) ? ok(obj("id", u[1], "uname", u[2])) : fail("用户名或密码错误");
		case "sendmsgreg":
			if (u == null)
				return fail("该手机号未注册");
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(uname, code);
			System.out.println("DjBackend: SMS code for " + uname + ": " + code);
			return ok("验证码已发送");
		case "lostpdw":
			if (u == null || !p.getOrDefault("code", "").equals(codes.get(uname)))
				return fail("验证码错误");
			codes.remove(uname);
			u[3] = p.get("pwd");
			return ok("密码修改成功");
		case "suggest":
			if (p.getOrDefault("content", "").isEmpty())
				return fail("反馈内容不能为空");
			feedback.add(new String[] { p.get("content"), p.get("contact"), p.get("tag") });
			return ok("感谢您的反馈");
		default:
			return fail("未知操作");
		}
	}

	/** A song or video row as the lists read it. */
	private static Object item(String[] s) {
		String ext = s[0].equals("song") ? ".mp3" : ".mp4";
		return obj("id", s[1], "name", s[2], "albumId", s[3], "picSmall", MEDIA + "/pic/" + s[3] + "s.png",
				"picLarge", MEDIA + "/pic/" + s[3] + ".png", "singer", find("album", s[3])[3],
				"fileUrl", MEDIA + "/" + s[0] + "/" + s[1] + ext, "clickNum", Integer.valueOf(s[5]),
				"duration", Integer.valueOf(s[6]) * 1000);
	}

	/** A picture is a solid PNG; any other file has a fixed length and fixed bytes for its path. */
	private static void media(HttpExchange ex, String path) throws IOException {
		byte[] b;
		if (path.matches("/pic/\\w+\\.png")) {
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			for (int i = 0; i < 64 * 64; i++)
				img.setRGB(i % 64, i / 64, path.hashCode() | 0x404040);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			b = out.toByteArray();
		} else if (path.matches("/(song|video|apk)/\\w+\\.(mp3|mp4|apk)")) {
			b = new byte[64 * 1024 + (path.hashCode() & 0xffff)];
			new Random(path.hashCode()).nextBytes(b);
		} else {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		String type = path.endsWith(".png") ? "image/png" : "application/octet-stream";
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null || !range.startsWith("bytes=")) {
			send(ex, 200, type, b, 0);
			return;
		}
		int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
		ex.getResponseHeaders().set("Content-Range", from < b.length
				? "bytes " + from + "-" + (b.length - 1) + "/" + b.length : "bytes */" + b.length);
		if (from < b.length)
			send(ex, 206, type, b, from);
		else
			ex.sendResponseHeaders(416, -1);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] b, int from) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length - from);
		ex.getResponseBody().write(b, from, b.length - from);
	}

	private static List<String[]> rows(String kind) {
		return new ArrayList<>(catalogue.getOrDefault(kind, List.of()));
	}

	private static String[] find(String kind, String id) {
		return catalogue.getOrDefault(kind, List.of()).stream().filter(r -> r[1].equals(id)).findFirst().orElse(null);
	}

	private static List<String[]> where(List<String[]> list, Predicate<String[]> keep) {
		list.removeIf(keep.negate());
		return list;
	}

	/** Highest first by the order's column; an unknown or missing order keeps the catalogue's. */
	private static List<String[]> sorted(List<String[]> list, String order) {
		Integer col = order == null ? null : ORDER.get(order);
		if (col != null)
			list.sort(Comparator.comparingLong((String[] s) -> Long.parseLong(s[col])).reversed());
		return list;
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static Object ok(Object data) {
		return obj("status", "200", "data", data);
	}

	private static Object fail(String msg) {
		return obj("status", "201", "data", msg);
	}

	private static String json(Object o) {
		if (o instanceof Map || o instanceof List) {
			boolean map = o instanceof Map;
			StringJoiner j = new StringJoiner(",", map ? "{" : "[", map ? "}" : "]");
			if (map)
				((Map<?, ?>) o).forEach((k, v) -> j.add(json(k) + ":" + json(v)));
			else
				((List<?>) o).forEach(v -> j.add(json(v)));
			return j.toString();
		}
		if (o instanceof Number)
			return o.toString();
		StringBuilder b = new StringBuilder("\"");
		for (char c : String.valueOf(o).toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}
}
