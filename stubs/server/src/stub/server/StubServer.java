/*
 * Stand-in for the app's server, which can't be had. A small in-memory HTTP (port 80) and HTTPS (port 443)
 * server on 127.0.0.1 that answers the app's /banzi/xml/nbz/... requests (the tags its parsers read),
 * from its own state and each request's fields. Themes, chapters, moving cartoons, notices, the event and
 * the version come from a plain catalogue file (stubs/server/catalogue.txt); members, devices, coins,
 * purchases, rewards and push tokens start empty on every start. Under /banzi/contents/ it also serves
 * generated solid-colour PNGs and the app's placeholder clip for .mp4.
 * Requests that carry an account's email, password or device key are refused (403) over plain HTTP.
 * Run alone: java stubs/server/src/stub/server/StubServer.java [catalogue]  (with -Djdk.net.hosts.file for the app)
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
	static final String XML = "/banzi/xml/nbz/", MOVIE = "http://comics.example/banzi/contents/nbz/movie/";

	record Chapter(String code, String imgcode, String name, int coin) {}
	record Theme(String no, String imgidx, String name, int setcoin, List<Chapter> chapters) {}
	record Movie(String code, String name, int coin) {}
	record Notice(String idx, String subject, String memo, String date, String isNew) {}
	record Reply(String type, byte[] body) {}
	static class Device { String bzid, dkey, dinfo; }
	static class Member {
		String email, passwd;
		int coin;
		List<Device> devices = new ArrayList<>();
		Set<String> bought = new HashSet<>(), rewards = new HashSet<>();
		List<String[]> history = new ArrayList<>();	// category, theme, chapter, typed, coin, date
	}

	// 카탈로그
	String version = "1.0";
	String[] event = {"false", "", "", "", ""};
	final Map<String, Theme> themes = new LinkedHashMap<>();
	final List<Movie> movies = new ArrayList<>();
	final List<Notice> notices = new ArrayList<>();
	// 상태 (시작할 때마다 비어 있음)
	final Map<String, Member> members = new HashMap<>();
	final Map<String, String> guests = new HashMap<>(), tokens = new HashMap<>();	// dkey -> guest key, dkey -> push token
	final Map<String, Integer> hits = new HashMap<>();
	final Set<String> failing = new HashSet<>();	// 본문 없이 500 으로 답하는 경로
	final Map<String, byte[]> pngs = new HashMap<>();
	int seq;
	HttpServer http;
	HttpsServer https;
	ExecutorService pool;

	public static StubServer start(String catalogueFile) throws Exception {
		StubServer s = new StubServer();
		s.load(Path.of(catalogueFile));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		char[] pass = System.getProperty("stub.storepass", "changeit").toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12"))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		s.pool = Executors.newFixedThreadPool(4);
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		s.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		s.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer h : new HttpServer[] {s.http, s.https}) {
			h.createContext("/", s::handle);
			h.setExecutor(s.pool);
			h.start();
		}
		return s;
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
		pool.shutdownNow();
	}

	public synchronized String pushToken(String dkey) {
		return tokens.get(dkey);
	}

	public synchronized void fail(String path) {
		failing.add(path);
	}

	public synchronized int hits(String path) {
		return hits.getOrDefault(path, 0);
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args[0] : "stubs/server/catalogue.txt");
		Thread.currentThread().join();
	}

	// 카탈로그 읽기: key=field|field|...
	void load(Path file) throws IOException {
		for (String line : Files.readAllLines(file, UTF_8)) {
			line = line.strip();
			int eq = line.indexOf('=');
			if (line.startsWith("#") || eq < 0) continue;
			String[] v = line.substring(eq + 1).split("\\|", -1);
			switch (line.substring(0, eq)) {
				case "version" -> version = v[0];
				case "event" -> event = v;
				case "theme" -> themes.put(v[0], new Theme(v[0], v[1], v[2], Integer.parseInt(v[3]), new ArrayList<>()));
				case "chapter" -> themes.get(v[0]).chapters().add(new Chapter(v[1], v[2], v[3], Integer.parseInt(v[4])));
				case "movie" -> movies.add(new Movie(v[0], v[1], Integer.parseInt(v[2])));
				case "notice" -> notices.add(new Notice(v[0], v[1], v[2].replace("\\n", "\n"), v[3], v[4]));
				default -> throw new IOException("unknown catalogue line: " + line);
			}
		}
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> f = new HashMap<>();
			form(f, ex.getRequestURI().getRawQuery());
			form(f, new String(ex.getRequestBody().readAllBytes(), UTF_8));
			Reply r = null;
			int status = 404;
			synchronized (this) {
				hits.merge(path, 1, Integer::sum);
				// 계정 값(email, passwd, dkey)은 https 로만 받는다
				if (failing.contains(path)) status = 500;
				else if (!(ex instanceof HttpsExchange) && (f.containsKey("email") || f.containsKey("passwd") || f.containsKey("dkey"))) status = 403;
				else r = answer(path, f);
			}
			if (r == null) {
				ex.sendResponseHeaders(status, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Type", r.type());
			ex.sendResponseHeaders(200, r.body().length);
			ex.getResponseBody().write(r.body());
		} catch (RuntimeException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	// 일부 앱 코드는 값을 인코딩하지 않고 보내므로 디코딩 실패 시 원래 값을 쓴다
	static void form(Map<String, String> f, String s) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int eq = kv.indexOf('=');
			String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
			try {
				v = URLDecoder.decode(v, UTF_8);
			} catch (IllegalArgumentException e) {
				// 그대로 둔다
			}
			f.put(k, v);
		}
	}

	Reply answer(String path, Map<String, String> f) throws IOException {
		if (path.startsWith("/banzi/contents/") && path.endsWith(".png"))
			return new Reply("image/png", pngs.computeIfAbsent(path, StubServer::png));
		if (path.endsWith(".mp4")) {
			Path clip = Path.of("src/main/res/raw/intro.mp4");
			return Files.isRegularFile(clip) ? new Reply("video/mp4", Files.readAllBytes(clip)) : null;
		}
		if (!path.startsWith(XML)) return null;
		String p = path.substring(XML.length()), email = f.getOrDefault("email", "");
		if (p.equals("contents/web_cartoon.php")) return webCartoon(f.get("theme"), f.get("chapter"));
		Member m = members.get(email);
		boolean login = m != null && m.passwd.equals(f.get("passwd"));
		StringBuilder x = new StringBuilder();
		switch (p) {
			case "version.html" -> t(x, "version", version);
			case "member/event.html" -> {
				t(x, "event", event[0]);
				t(x, "coin", event[1]);
				t(x, "bonuscoin", event[2]);
				t(x, "pay", event[3]);
				t(x, "image", event[4]);
			}
			case "member/guest_login.html" -> {
				t(x, "loginok", "ok");
				t(x, "key", guests.computeIfAbsent(f.getOrDefault("dkey", ""), k -> "G" + (100000 + ++seq)));
			}
			case "member/join.html" -> {
				if (m != null) t(x, "joinok", "fail");
				else {
					m = new Member();
					m.email = email;
					m.passwd = f.getOrDefault("passwd", "");
					members.put(email, m);
					t(x, "joinok", "ok");
					t(x, "bzid", register(m, f).bzid);
				}
			}
			case "member/login.html" -> {
				Device d = login ? device(m, f.get("dkey")) : null;
				if (login && d == null && m.devices.size() < 3) d = register(m, f);
				if (!login) {
					t(x, "loginok", "fail");
					t(x, "memo", "이메일 또는 비밀번호가 맞지 않습니다.");
				} else if (d != null) {
					t(x, "loginok", "ok");
					t(x, "bzid", d.bzid);
				} else {
					t(x, "loginok", "delete");
					for (Device e : m.devices) {
						x.append("<equipment>");
						t(x, "bzid", e.bzid);
						t(x, "dkey", e.dkey);
						t(x, "dinfo", e.dinfo);
						x.append("</equipment>");
					}
				}
			}
			case "member/device_delete.html" -> {
				boolean removed = false;
				for (Member o : members.values())
					removed |= o.devices.removeIf(d -> d.bzid.equals(f.get("bzid")));
				t(x, "flag", removed ? "ok" : "fail");
			}
			case "member/pass_change.html" -> {
				if (login) m.passwd = f.getOrDefault("passwd1", "");
				t(x, "changeok", login ? "ok" : "fail");
				t(x, "memo", login ? "비밀번호가 변경되었습니다." : "이메일 또는 현재 비밀번호가 맞지 않습니다.");
			}
			case "member/mail_pass.html" -> {
				t(x, "isok", m != null ? "ok" : "fail");
				t(x, "msg", m != null ? email + " 로 비밀번호를 보냈습니다." : "가입되지 않은 이메일입니다.");
			}
			case "member/member_info.html" -> {
				if (!login || device(m, f.get("dkey")) == null) {
					t(x, "isok", "error");
					t(x, "msg", login ? "등록되지 않은 기기입니다." : "이메일 또는 비밀번호가 맞지 않습니다.");
				} else {
					t(x, "isok", "ok");
					t(x, "coin", "" + m.coin);
				}
			}
			case "member/push.html" -> {
				tokens.put(f.getOrDefault("dkey", ""), f.getOrDefault("regid", ""));
				t(x, "isok", "ok");
			}
			case "coin/coin.html" -> {
				String cncd = f.getOrDefault("cncd", "");
				String name = Map.of("r", "리뷰 작성", "d", "다이어리", "k", "카카오톡 공유").getOrDefault(cncd, "이벤트");
				boolean ok = m != null && m.rewards.add(cncd);
				if (ok) credit(m, "이벤트", name + " 보상", 100);
				t(x, "isok", ok ? "ok" : "fail");
				t(x, "msg", ok ? name + " 보상 100코인이 지급되었습니다." : m == null ? "회원만 받을 수 있습니다." : "이미 받은 보상입니다.");
				t(x, "coin", ok ? "100" : "0");
				t(x, "totcoin", "" + (m == null ? 0 : m.coin));
			}
			case "coin/charge.html" -> {
				int i;
				try {
					i = Integer.parseInt(f.getOrDefault("item", "")) - 1;
				} catch (NumberFormatException e) {
					i = -1;
				}
				String[] c = event[1].split("/"), b = event[2].split("/"), pay = event[3].split("/");
				if (m == null || i < 0 || i >= c.length) {
					t(x, "isok", "fail");
					t(x, "msg", m == null ? "회원만 충전할 수 있습니다." : "없는 상품입니다.");
				} else {
					int n = Integer.parseInt(c[i]) + Integer.parseInt(b[i]);
					credit(m, "충전", pay[i] + "원 결제 " + c[i] + "코인 + 보너스 " + b[i] + "코인", n);
					t(x, "isok", "ok");
					t(x, "msg", n + "코인이 충전되었습니다. 잔액 " + m.coin + "코인");
					t(x, "coin", "" + n);
					t(x, "totcoin", "" + m.coin);
				}
			}
			case "member/buy.html" -> {
				if (m != null) for (String[] h : m.history) {
					x.append("<list>");
					for (int i = 0; i < 6; i++) t(x, new String[] {"category", "theme", "chapter", "typed", "coin", "date"}[i], h[i]);
					x.append("</list>");
				}
			}
			case "contents/theme_cartoon.html" -> {
				if (ok(x, m != null || guests.containsValue(email), "회원 정보가 없습니다.")) for (Theme th : themes.values()) {
					x.append("<list>");
					t(x, "theme", th.no());
					t(x, "imgidx", th.imgidx());
					t(x, "name", th.name());
					x.append("</list>");
				}
			}
			case "contents/chapter_cartoon.html" -> {
				Theme th = themes.get(f.get("theme"));
				if (ok(x, th != null, "없는 테마입니다.")) {
					t(x, "setcoin", "" + th.setcoin());
					for (Chapter c : th.chapters()) {
						x.append("<list>");
						t(x, "code", c.code());
						t(x, "imgcode", c.imgcode());
						t(x, "name", c.name());
						t(x, "coin", "" + c.coin());
						t(x, "purchase", m != null && m.bought.contains(key(th, c)) ? "1" : "0");
						x.append("</list>");
					}
				}
			}
			case "contents/buy_chapter.html" -> {
				Theme th = themes.get(f.get("theme"));
				Chapter c = th == null ? null : th.chapters().stream().filter(e -> e.code().equals(f.get("code"))).findFirst().orElse(null);
				String k = c == null ? "" : key(th, c);
				buy(x, m, c == null ? "없는 만화입니다." : null, c == null ? 0 : c.coin(), List.of(k), "만화", th == null ? "" : th.name(), c == null ? "" : c.name());
			}
			case "contents/buy_set.html" -> {
				Theme th = themes.get(f.get("theme"));
				List<String> keys = new ArrayList<>();
				if (th != null) for (Chapter c : th.chapters())
					if (c.coin() > 0 && (m == null || !m.bought.contains(key(th, c)))) keys.add(key(th, c));
				buy(x, m, th == null ? "없는 테마입니다." : keys.isEmpty() ? "이미 모두 구매한 SET입니다." : null,
						th == null ? 0 : th.setcoin(), keys, "만화 SET", th == null ? "" : th.name(), th == null ? "" : th.name() + " SET");
			}
			case "contents/comicbook_list.html" -> {
				t(x, "isok", "ok");
				t(x, "msg", "");
				for (Movie mv : movies) {
					x.append("<list>");
					t(x, "code", mv.code());
					t(x, "name", mv.name());
					t(x, "picture_url", MOVIE + mv.code() + ".mp4");
					t(x, "picture_image", MOVIE + mv.code() + "_picture.png");
					t(x, "preview_url", MOVIE + mv.code() + "_preview.mp4");
					t(x, "preview_image", MOVIE + mv.code() + "_preview.png");
					t(x, "coin", "" + mv.coin());
					t(x, "purchase", m != null && m.bought.contains("M:" + mv.code()) ? "1" : "0");
					x.append("</list>");
				}
			}
			case "contents/buy_comicbook.html" -> {
				Movie mv = movies.stream().filter(e -> e.code().equals(f.get("content"))).findFirst().orElse(null);
				buy(x, m, mv == null ? "없는 움직이는 만화입니다." : null, mv == null ? 0 : mv.coin(),
						List.of(mv == null ? "" : "M:" + mv.code()), "움직이는 만화", "움직이는 만화", mv == null ? "" : mv.name());
			}
			case "board/list.html" -> {
				for (Notice n : notices) {
					x.append("<list>");
					t(x, "idx", n.idx());
					t(x, "subject", n.subject());
					t(x, "new", n.isNew());
					t(x, "date", n.date());
					x.append("</list>");
				}
			}
			case "board/view.html" -> {
				for (Notice n : notices) if (n.idx().equals(f.get("code"))) {
					x.append("<view>");
					t(x, "subject", n.subject());
					t(x, "memo", n.memo());
					t(x, "date", n.date());
					x.append("</view>");
				}
			}
			default -> {
				return null;
			}
		}
		return new Reply("text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>" + x + "</result>\n").getBytes(UTF_8));
	}

	Device device(Member m, String dkey) {
		for (Device d : m.devices) if (d.dkey.equals(dkey)) return d;
		return null;
	}

	Device register(Member m, Map<String, String> f) {
		Device d = new Device();
		d.bzid = "BZ" + (1000 + ++seq);
		d.dkey = f.getOrDefault("dkey", "");
		d.dinfo = f.getOrDefault("dinfo", "");
		m.devices.add(d);
		return d;
	}

	static String key(Theme th, Chapter c) {
		return "C:" + th.no() + ":" + c.code();
	}

	void credit(Member m, String category, String title, int n) {
		m.coin += n;
		m.history.add(new String[] {category, "코인", title, "I", "" + n, LocalDate.now().toString()});
	}

	// 구매: 거절 사유가 없으면 코인을 빼고 keys를 구매 목록에 넣는다
	void buy(StringBuilder x, Member m, String why, int cost, List<String> keys, String category, String theme, String title) {
		if (m == null) why = "회원만 구매할 수 있습니다.";
		else if (why == null && m.bought.containsAll(keys)) why = "이미 구매한 만화입니다.";
		else if (why == null && m.coin < cost) why = "코인이 부족합니다. (" + cost + "코인 필요, 잔액 " + m.coin + "코인)";
		if (why == null) {
			m.coin -= cost;
			m.bought.addAll(keys);
			m.history.add(new String[] {category, theme, title, "O", "" + cost, LocalDate.now().toString()});
		}
		t(x, "isok", why == null ? "ok" : "fail");
		t(x, "msg", why == null ? title + " 구매 완료 (" + cost + "코인)" : why);
		t(x, "coin", "" + (m == null ? 0 : m.coin));
	}

	static boolean ok(StringBuilder x, boolean ok, String why) {
		t(x, "isok", ok ? "ok" : "fail");
		t(x, "msg", ok ? "" : why);
		return ok;
	}

	// web_cartoon.php: theme 은 테마의 imgidx(또는 번호), chapter 는 imgcode(또는 code)
	Reply webCartoon(String theme, String chapter) {
		String t = "없는 만화", c = "";
		for (Theme th : themes.values()) {
			if (!th.imgidx().equals(theme) && !th.no().equals(theme)) continue;
			t = th.name();
			for (Chapter ch : th.chapters()) if (ch.imgcode().equals(chapter) || ch.code().equals(chapter)) c = ch.name();
		}
		String html = "<html><head><meta charset=\"utf-8\"><title>" + esc(t) + "</title></head><body><h1>" + esc(t)
				+ "</h1><p>" + esc(c) + "</p></body></html>";
		return new Reply("text/html; charset=UTF-8", html.getBytes(UTF_8));
	}

	static byte[] png(String path) {
		BufferedImage img = new BufferedImage(64, 90, BufferedImage.TYPE_INT_RGB);
		var g = img.createGraphics();
		g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.9f));
		g.fillRect(0, 0, 64, 90);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	static void t(StringBuilder x, String tag, String v) {
		x.append('<').append(tag).append('>').append(esc(Objects.toString(v, ""))).append("</").append(tag).append('>');
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
