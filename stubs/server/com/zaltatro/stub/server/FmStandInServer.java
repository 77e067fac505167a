/*
 * Stand-in for the FM servers, which cannot be had here. A small HTTP server on 127.0.0.1:18090
 * that answers every request the app makes from its own data file (fm-data.json in
 * stubs/server-data): channel lists, programmes and songs on air now, schedules, logos, lyrics,
 * stream playlists, the resource bundle, and it records the statistics reports it receives.
 * Every answer is computed from the request and the server's local time.
 */
package com.zaltatro.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FmStandInServer {

	public static final String HOST = "127.0.0.1";
	public static final int PORT = 18090;
	static final String BASE = "http://" + HOST + ":" + PORT;
	/** Seconds between two lyric lines; a song lasts one minute, so the song on air turns with the minute. */
	static final int LINE_SECONDS = 8;
	static final long SONG_MILLIS = 60000L;

	private static HttpServer server;
	private static final List<Object> records = new ArrayList<Object>();

	private final Map<Long, Map<String, Object>> channels = new LinkedHashMap<Long, Map<String, Object>>();

	@SuppressWarnings("unchecked")
	FmStandInServer(String dataJson) {
		Map<String, Object> root = (Map<String, Object>) new JsonReader(dataJson).read();
		for (Object o : (List<Object>) root.get("channels")) {
			Map<String, Object> c = (Map<String, Object>) o;
			channels.put(num(c.get("channel_key")), c);
		}
	}

	/** Starts the server once per JVM; a port already bound by another copy of it is left to that copy. */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			final FmStandInServer data = new FmStandInServer(loadData());
			HttpServer s = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
			s.createContext("/", data::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "fm-stand-in");
				t.setDaemon(true);
				return t;
			}));
			// Started from a daemon thread so that its dispatcher thread is a daemon too and never
			// keeps a test JVM alive; main() waits on its own.
			Thread starter = new Thread(s::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			server = s;
		} catch (BindException e) {
			System.err.println("FmStandInServer: port " + PORT + " already in use, using the server there");
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("FM stand-in server on " + BASE);
		Thread.currentThread().join();
	}

	static String loadData() throws IOException {
		InputStream in = FmStandInServer.class.getResourceAsStream("/fm-data.json");
		if (in == null) {
			return new String(Files.readAllBytes(new File("stubs/server-data/fm-data.json").toPath()), StandardCharsets.UTF_8);
		}
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	// ---- routing ----

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String[] p = path.replaceAll("/+$", "").split("/");
			String a = p.length > 1 ? p[1] : "", b = p.length > 2 ? p[2] : "", arg = p.length > 3 ? p[3] : "";
			if (a.equals("stats")) {
				stats(ex, b, path);
			} else if (a.equals("rank") && b.equals("list") && p.length == 3) {
				List<Object> keys = new ArrayList<Object>();
				for (Long k : channels.keySet()) {
					keys.add(String.valueOf(k));
				}
				sendJson(ex, ok(keys));
			} else if (a.equals("rank") && b.equals("location") && p.length == 4) {
				List<Object> list = new ArrayList<Object>();
				for (Map<String, Object> c : channels.values()) {
					if (String.valueOf(c.get("category_id")).equals(arg)) {
						list.add(programOnAir(c));
					}
				}
				sendJson(ex, ok(list));
			} else if ((a.equals("program") && b.equals("list")) || (a.equals("fm") && b.equals("v7") && arg.equals("program_list"))) {
				List<Object> list = new ArrayList<Object>();
				for (Map<String, Object> c : channelsOf(a.equals("fm") ? (p.length > 4 ? p[4] : "") : arg)) {
					list.add(programOnAir(c));
				}
				sendJson(ex, ok(list));
			} else if (a.equals("soundhound") && b.equals("list")) {
				List<Object> list = new ArrayList<Object>();
				for (Map<String, Object> c : channelsOf(arg)) {
					Map<String, Object> s = songOnAir(c);
					list.add(obj("songname", s.get("songname"), "singer", s.get("singer"),
							"channel_key", c.get("channel_key"), "lyric_url", s.get("lyric_url")));
				}
				sendJson(ex, ok(list));
			} else if (a.equals("fm") && b.equals("v7") && arg.equals("soundhound_list")) {
				List<Object> list = new ArrayList<Object>();
				for (Map<String, Object> c : channelsOf(p.length > 4 ? p[4] : "")) {
					list.add(pollSong(c));
				}
				sendJson(ex, ok(list));
			} else if (a.equals("program") && b.equals("channeldatelist") && p.length == 4) {
				sendJson(ex, schedule(arg));
			} else if (a.equals("fm") && b.equals("image") && p.length == 5 && channel(arg) != null) {
				send(ex, 200, "image/png", logo(channel(arg), p[4]));
			} else if (a.equals("fm") && b.equals("lyric") && p.length == 5 && lyric(channel(arg), p[4]) != null) {
				send(ex, 200, "text/plain; charset=utf-8", lyric(channel(arg), p[4]).getBytes(StandardCharsets.UTF_8));
			} else if ((a.equals("live") || a.equals("live2")) && b.equals("channel3") && p.length == 5
					&& channel(arg) != null && (p[4].equals("24.m3u8") || p[4].equals("48.m3u8"))) {
				send(ex, 200, "application/vnd.apple.mpegurl", playlist(channel(arg), p[4]).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/res/fm_res.zip")) {
				send(ex, 200, "application/zip", bundle());
			} else {
				send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void stats(HttpExchange ex, String which, String path) throws IOException {
		if (which.equals("records")) {
			synchronized (records) {
				sendJson(ex, new ArrayList<Object>(records));
			}
			return;
		}
		if (!which.equals("kpi") && !which.equals("realtime") && !which.equals("performance")) {
			send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		String query = ex.getRequestURI().getRawQuery();
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		if (query != null) {
			for (String kv : query.split("&")) {
				int i = kv.indexOf('=');
				params.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
			}
		}
		synchronized (records) {
			records.add(obj("method", ex.getRequestMethod(), "path", path, "query", query == null ? "" : query,
					"params", params, "body", new String(body, StandardCharsets.UTF_8)));
		}
		sendJson(ex, obj("status", 1));
	}

	private static String decode(String s) {
		return java.net.URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	// ---- answers ----

	private Map<String, Object> channel(String key) {
		try {
			return channels.get(Long.parseLong(key.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The known channels among "k1*k2*…", in the order asked; unknown keys are left out. */
	private List<Map<String, Object>> channelsOf(String keys) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String k : keys.split("\\*")) {
			Map<String, Object> c = channel(k);
			if (c != null) {
				list.add(c);
			}
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> programOnAir(Map<String, Object> c) {
		List<Object> programmes = (List<Object>) c.get("programmes");
		int now = LocalTime.now().toSecondOfDay() / 60, index = programmes.size() - 1;
		for (int i = 0; i < programmes.size(); i++) {
			String[] t = ((String) ((Map<String, Object>) programmes.get(i)).get("time")).split("-");
			if (minutes(t[0]) <= now && now < minutes(t[1])) {
				index = i;
				break;
			}
		}
		Map<String, Object> pr = (Map<String, Object>) programmes.get(index);
		long key = num(c.get("channel_key"));
		return obj("channel_key", key, "channel_name", c.get("channel_name"), "hz", c.get("hz"),
				"channel_image_url", BASE + "/fm/image/" + key + "/160x160",
				"program_key", key * 100 + index, "program_name", pr.get("name"),
				"listener_count", c.get("listener_count"), "program_compere", pr.get("compere"));
	}

	private static int minutes(String hhmm) {
		String[] t = hhmm.trim().split(":");
		return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> schedule(String key) {
		Map<String, Object> c = channel(key);
		List<Object> list = new ArrayList<Object>();
		if (c != null) {
			for (Object o : (List<Object>) c.get("programmes")) {
				Map<String, Object> pr = (Map<String, Object>) o;
				list.add(obj("program_time", ((String) pr.get("time")).split("-")[0], "program_name", pr.get("name")));
			}
		}
		long k = c != null ? num(c.get("channel_key")) : key.matches("\\d{1,18}") ? Long.parseLong(key) : 0;
		return obj("channel_key", k, "state_code", list.isEmpty() ? 0 : 1, "program_list", list);
	}

	/** The song on air: one song a minute, taken in turn from the channel's songs. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> songOnAir(Map<String, Object> c) {
		List<Object> songs = (List<Object>) c.get("songs");
		int index = (LocalTime.now().toSecondOfDay() / 60) % songs.size();
		Map<String, Object> s = new LinkedHashMap<String, Object>((Map<String, Object>) songs.get(index));
		s.put("lyric_url", BASE + "/fm/lyric/" + c.get("channel_key") + "/" + index + ".lrc");
		return s;
	}

	private Map<String, Object> pollSong(Map<String, Object> c) {
		Map<String, Object> s = songOnAir(c);
		LocalTime now = LocalTime.now();
		Map<String, Object> o = obj("flag", 2, "songname", s.get("songname"), "singer", s.get("singer"),
				"lyric_url", s.get("lyric_url"), "timeoffset", now.getSecond() * 1000L + now.getNano() / 1000000);
		String hash = md5(s.get("singer") + "-" + s.get("songname"));
		int[] rates = {128, 192, 320};
		for (int r : rates) {
			o.put("timelength_" + r, SONG_MILLIS);
			o.put("filesize_" + r, SONG_MILLIS * r / 8);
			o.put("hash_" + r, md5(hash + r));
		}
		return o;
	}

	@SuppressWarnings("unchecked")
	private String lyric(Map<String, Object> c, String file) {
		if (c == null || !file.matches("\\d+\\.lrc")) {
			return null;
		}
		List<Object> songs = (List<Object>) c.get("songs");
		int n = Integer.parseInt(file.substring(0, file.length() - 4));
		if (n >= songs.size()) {
			return null;
		}
		Map<String, Object> s = (Map<String, Object>) songs.get(n);
		StringBuilder sb = new StringBuilder();
		sb.append("[ti:").append(s.get("songname")).append("]\n[ar:").append(s.get("singer")).append("]\n");
		List<Object> lines = (List<Object>) s.get("lyric");
		for (int i = 0; i < lines.size(); i++) {
			int sec = 1 + i * LINE_SECONDS;
			sb.append(String.format("[%02d:%02d.00]", sec / 60, sec % 60)).append(lines.get(i)).append('\n');
		}
		return sb.toString();
	}

	/** A live HLS playlist whose window of three 10 s segments moves with the clock. */
	private String playlist(Map<String, Object> c, String file) {
		String rate = file.substring(0, file.indexOf('.'));
		int seq = LocalTime.now().toSecondOfDay() / 10;
		StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n");
		sb.append("#EXT-X-MEDIA-SEQUENCE:").append(seq).append('\n');
		for (int i = 0; i < 3; i++) {
			sb.append("#EXTINF:10.0,\n").append(rate).append('/').append(seq + i).append(".aac\n");
		}
		return sb.toString();
	}

	/** The resource bundle: hosts.json, and the app's source.zip when it is found beside the server. */
	private byte[] bundle() throws IOException {
		String hosts = "{\"default\":\"" + BASE + "/live\",\"backup\":\"" + BASE + "/live2\",\"hosts\":[\"" + BASE
				+ "/live\",\"" + BASE + "/live2\"]}";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("hosts.json"));
		zip.write(hosts.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		File source = new File("src/main/assets/source.zip");
		if (source.isFile()) {
			zip.putNextEntry(new ZipEntry("source.zip"));
			zip.write(Files.readAllBytes(source.toPath()));
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	/** A solid square PNG in a colour taken from the channel key; size "WxH" from the path (≤512). */
	private byte[] logo(Map<String, Object> c, String size) throws IOException {
		int w = 160, h = 160;
		if (size.matches("\\d{1,3}x\\d{1,3}")) {
			String[] s = size.split("x");
			w = Math.max(1, Math.min(512, Integer.parseInt(s[0])));
			h = Math.max(1, Math.min(512, Integer.parseInt(s[1])));
		}
		long key = num(c.get("channel_key"));
		int r = (int) (60 + key * 37 % 160), g = (int) (60 + key * 91 % 160), b = (int) (60 + key * 53 % 160);
		byte[] raw = new byte[h * (1 + w * 3)];
		for (int y = 0, i = 0; y < h; y++) {
			raw[i++] = 0;
			for (int x = 0; x < w; x++) {
				raw[i++] = (byte) r;
				raw[i++] = (byte) g;
				raw[i++] = (byte) b;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished()) {
			idat.write(buf, 0, deflater.deflate(buf));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream png = new DataOutputStream(bytes);
		png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(png, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
		chunk(png, "IDAT", idat.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return bytes.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt(data.length);
		out.write(t);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	private static String md5(String s) {
		try {
			return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- HTTP and JSON helpers ----

	private static Map<String, Object> ok(Object data) {
		return obj("status", 1, "data", data);
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static long num(Object o) {
		return ((Number) o).longValue();
	}

	private static void sendJson(HttpExchange ex, Object value) throws IOException {
		StringBuilder sb = new StringBuilder();
		writeJson(sb, value);
		send(ex, 200, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	@SuppressWarnings("unchecked")
	static void writeJson(StringBuilder sb, Object v) {
		if (v instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				sb.append(sep);
				writeJson(sb, e.getKey());
				sb.append(':');
				writeJson(sb, e.getValue());
				sep = ",";
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			String sep = "";
			for (Object o : (List<Object>) v) {
				sb.append(sep);
				writeJson(sb, o);
				sep = ",";
			}
			sb.append(']');
		} else if (v instanceof String) {
			sb.append('"');
			for (char ch : ((String) v).toCharArray()) {
				if (ch == '"' || ch == '\\') {
					sb.append('\\').append(ch);
				} else if (ch < 0x20) {
					sb.append(String.format("\\u%04x", (int) ch));
				} else {
					sb.append(ch);
				}
			}
			sb.append('"');
		} else {
			sb.append(v);
		}
	}

	/** Reads the data file: objects, arrays, strings, numbers, true/false/null. */
	static class JsonReader {
		private final String s;
		private int i;

		JsonReader(String s) {
			this.s = s;
		}

		Object read() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				i++;
				while (skip() != '}') {
					String key = (String) read();
					skip();
					i++; // ':'
					m.put(key, read());
					if (skip() == ',') {
						i++;
					}
				}
				i++;
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<Object>();
				i++;
				while (skip() != ']') {
					l.add(read());
					if (skip() == ',') {
						i++;
					}
				}
				i++;
				return l;
			}
			if (c == '"') {
				StringBuilder sb = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char ch = s.charAt(i);
					if (ch == '\\') {
						ch = s.charAt(++i);
						if (ch == 'u') {
							ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
							i += 4;
						} else if (ch == 'n') {
							ch = '\n';
						} else if (ch == 't') {
							ch = '\t';
						}
					}
					sb.append(ch);
				}
				i++;
				return sb.toString();
			}
			int start = i;
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
				i++;
			}
			String word = s.substring(start, i);
			if (word.equals("true") || word.equals("false")) {
				return Boolean.valueOf(word);
			}
			if (word.equals("null")) {
				return null;
			}
			return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
		}

		private char skip() {
			while (Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			return s.charAt(i);
		}
	}
}
