/*
 * Stand-in for the app's backend, which can't be had here: a small HTTP server (JDK
 * com.sun.net.httpserver + Gson) that answers every endpoint the app calls, in the app's envelope
 * {"code":200,"msg":"ok","data":...}, and serves every URL its answers carry (images, template
 * zips, the H5 frame zip, music, stickers, story pages, the update package). It is not packaged
 * with the app: tests start it in-process, or run it alone (see main).
 *
 * The app reaches it by host names that a hosts file (stubs/hosts, -Djdk.net.hosts.file) maps to
 * 127.0.0.1, with the server on port 80. Paths, on any of those hosts:
 *   /api/<endpoint>             the API (see Api), also the multipart uploads of story.app.example
 *   /story/<id>                 the page of a saved story; /story/<id>/<file> its pictures
 *   /albums/<albumId>/<file>    cloud-album uploads
 *   /templates/<id>.zip         a template zip; /templates/<id>/<entry> one file inside it
 *   /templates/icons/<file>     template icons: the cover of the first scene of the template
 *                               whose descriptor names the icon
 *   /h5/<file>                  the H5 frame zip (data/h5, else the app's bundled common.zip)
 *   /music/, /stickers/, /tags/, /share/, /act/, /update/ <file>   files of the data folder
 * File answers honour "Range: bytes=a-[b]" (206), as the template downloader asks.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class Server {

	/** The host of the files the answers point at (mapped in stubs/hosts). */
	public static final String CONTENT_HOST = "files.app.example";

	/** The createdTime of the app's bundled H5 frame (assets/common.zip). */
	public static final long BUNDLED_FRAME_TIME = 1448034231000L;

	private static final String[] DATA_DIRS = {"music", "stickers", "tags", "share", "act", "update", "avatar"};
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private static Server shared;

	private final HttpServer http;
	private final ExecutorService executor;
	private final Api api;
	private final int port;
	private final File dataDir;
	private final File assetsDir;
	private final File stateDir;
	private final boolean log;

	private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	private Server(int port, File dataDir, File stateDir) throws IOException {
		this.dataDir = dataDir.getAbsoluteFile();
		this.stateDir = stateDir.getAbsoluteFile();
		String assets = System.getProperty("stubserver.assets");
		this.assetsDir = assets != null ? new File(assets).getAbsoluteFile()
				: new File(this.dataDir.getParentFile().getParentFile(), "src/main/assets");
		this.log = Boolean.getBoolean("stubserver.log");
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("stubserver.address", "127.0.0.1")), port), 50);
		this.port = http.getAddress().getPort();
		String base = "http://" + CONTENT_HOST + (this.port == 80 ? "" : ":" + this.port);
		api = new Api(new Store(this.stateDir), new Content(this.dataDir),
				new Templates(this.dataDir, assetsDir), base, new File(assetsDir, "common.zip"));
		executor = Executors.newFixedThreadPool(8, new ThreadFactory() {
			private int n;

			@Override
			public synchronized Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stubserver-" + (++n));
				t.setDaemon(true);
				return t;
			}
		});
		http.setExecutor(executor);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					dispatch(exchange);
				} catch (Throwable t) {
					t.printStackTrace();
					try {
						sendEnvelope(exchange, 500, 500, "server error: " + t, null);
					} catch (IOException ignored) {
						// the answer had already started
					}
				} finally {
					exchange.close();
				}
			}
		});
		http.start();
	}

	/** Starts a server with a fresh, empty state in a new temporary folder. */
	public static Server start(int port, File dataDir) throws IOException {
		return start(port, dataDir, Files.createTempDirectory("stubserver-state").toFile());
	}

	/** Starts a server that keeps what it is sent in stateDir (and reads it back from there). */
	public static Server start(int port, File dataDir, File stateDir) throws IOException {
		return new Server(port, dataDir, stateDir);
	}

	/** The one server of this JVM, started on first call (later calls return it, whatever they ask). */
	public static synchronized Server startShared(int port, File dataDir) throws IOException {
		if (shared == null) {
			shared = start(port, dataDir);
		}
		return shared;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
		synchronized (Server.class) {
			if (shared == this) {
				shared = null;
			}
		}
	}

	public File getStateDir() {
		return stateDir;
	}

	/** Arguments: [port (80)] [data folder (stubs/data)] [state folder (a new temporary one)]. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		File data = new File(args.length > 1 ? args[1] : "stubs/data");
		if (System.getProperty("stubserver.log") == null) {
			System.setProperty("stubserver.log", "true");
		}
		Server server = args.length > 2 ? start(port, data, new File(args[2])) : start(port, data);
		System.out.println("stub server on 127.0.0.1:" + server.port + ", data " + server.dataDir
				+ ", state " + server.stateDir + ", assets " + server.assetsDir);
		Thread.currentThread().join();
	}

	private void dispatch(HttpExchange ex) throws IOException {
		Req req = new Req(ex);
		String path = req.path;
		if (log) {
			System.out.println(req.method + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI());
		}
		if (path.startsWith("/api/")) {
			String name = path.substring("/api/".length());
			try {
				Object data = api.call(name, req);
				sendEnvelope(ex, 200, 200, "ok", data);
			} catch (Api.ApiError e) {
				sendEnvelope(ex, e.httpStatus, e.code, e.getMessage(), null);
			}
			return;
		}
		String[] seg = path.substring(1).split("/", 3);
		if (seg[0].equals("story") && seg.length >= 2 && seg[1].matches("\\d+")) {
			int id = Integer.parseInt(seg[1]);
			if (seg.length == 2) {
				String page = api.storyPage(id);
				if (page != null) {
					sendBytes(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
					return;
				}
			} else {
				sendFile(ex, safe(api.store.storyDir(id), seg[2]));
				return;
			}
		} else if (seg[0].equals("albums") && seg.length == 3 && seg[1].matches("\\d+")) {
			sendFile(ex, safe(api.store.albumDir(Long.parseLong(seg[1])), seg[2]));
			return;
		} else if (seg[0].equals("templates") && seg.length >= 2) {
			if (seg.length == 2 && seg[1].matches("\\d+\\.zip")) {
				sendFile(ex, api.templates.zip(seg[1].substring(0, seg[1].length() - 4)));
				return;
			}
			if (seg.length == 3 && seg[1].equals("icons")) {
				Templates.Template owner = api.templates.iconOwner(seg[2]);
				if (owner != null) {
					sendZipEntry(ex, owner.zip, owner.scenes.get(0) + "/cover.jpg");
				} else {
					sendNotFound(ex);
				}
				return;
			}
			if (seg.length == 3 && seg[1].matches("\\d+")) {
				sendZipEntry(ex, api.templates.zip(seg[1]), seg[2]);
				return;
			}
		} else if (seg[0].equals("h5") && seg.length == 2) {
			File f = safe(new File(dataDir, "h5"), seg[1]);
			if ((f == null || !f.isFile()) && seg[1].equals("common.zip")) {
				f = new File(assetsDir, "common.zip");
			}
			sendFile(ex, f);
			return;
		} else if (seg.length >= 2) {
			for (String dir : DATA_DIRS) {
				if (dir.equals(seg[0])) {
					sendFile(ex, safe(new File(dataDir, dir), path.substring(dir.length() + 2)));
					return;
				}
			}
		}
		sendNotFound(ex);
	}

	/** base/rel, or null when rel would leave base. */
	static File safe(File base, String rel) {
		if (rel == null || rel.isEmpty() || rel.startsWith("/") || rel.contains("\\")) {
			return null;
		}
		for (String part : rel.split("/")) {
			if (part.equals("..") || part.equals(".") || part.isEmpty()) {
				return null;
			}
		}
		return new File(base, rel);
	}

	private void sendEnvelope(HttpExchange ex, int httpStatus, int code, String msg, Object data) throws IOException {
		JsonObject envelope = new JsonObject();
		envelope.addProperty("code", code);
		envelope.addProperty("msg", msg);
		envelope.add("data", gson.toJsonTree(data));
		sendBytes(ex, httpStatus, "application/json; charset=utf-8", gson.toJson(envelope).getBytes(StandardCharsets.UTF_8));
	}

	private static void sendNotFound(HttpExchange ex) throws IOException {
		sendBytes(ex, 404, "text/plain; charset=utf-8", "not found\n".getBytes(StandardCharsets.UTF_8));
	}

	private static void sendBytes(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		Headers h = ex.getResponseHeaders();
		h.set("Content-Type", type);
		h.set("Cache-Control", "no-cache");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static void sendFile(HttpExchange ex, File f) throws IOException {
		if (f == null || !f.isFile()) {
			sendNotFound(ex);
			return;
		}
		sendStream(ex, new FileInputStream(f), f.length(), f.getName());
	}

	private static void sendZipEntry(HttpExchange ex, File zip, String entryName) throws IOException {
		if (zip == null || Server.safe(zip, entryName) == null) {
			sendNotFound(ex);
			return;
		}
		ZipFile zf = new ZipFile(zip);
		try {
			ZipEntry e = zf.getEntry(entryName);
			if (e == null || e.isDirectory()) {
				sendNotFound(ex);
				return;
			}
			byte[] data = Req.readAll(zf.getInputStream(e));
			sendStream(ex, new ByteArrayInputStream(data), data.length, entryName);
		} finally {
			zf.close();
		}
	}

	/** Sends a whole file, or the part a "Range: bytes=a-[b]" header asks for. */
	private static void sendStream(HttpExchange ex, InputStream in, long length, String name) throws IOException {
		try {
			Headers h = ex.getResponseHeaders();
			h.set("Content-Type", contentType(name));
			h.set("Accept-Ranges", "bytes");
			long start = 0;
			long end = length - 1;
			int status = 200;
			String range = ex.getRequestHeaders().getFirst("Range");
			Matcher m = range == null ? null : RANGE.matcher(range.trim());
			if (m != null && m.matches()) {
				start = Long.parseLong(m.group(1));
				if (!m.group(2).isEmpty()) {
					end = Math.min(end, Long.parseLong(m.group(2)));
				}
				if (start >= length || start > end) {
					h.set("Content-Range", "bytes */" + length);
					ex.sendResponseHeaders(416, -1);
					return;
				}
				status = 206;
				h.set("Content-Range", "bytes " + start + "-" + end + "/" + length);
			}
			long count = end - start + 1;
			ex.sendResponseHeaders(status, count == 0 ? -1 : count);
			long skipped = 0;
			while (skipped < start) {
				long n = in.skip(start - skipped);
				if (n <= 0) {
					break;
				}
				skipped += n;
			}
			OutputStream out = ex.getResponseBody();
			byte[] buffer = new byte[16384];
			long left = count;
			while (left > 0) {
				int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
				if (n < 0) {
					break;
				}
				out.write(buffer, 0, n);
				left -= n;
			}
			out.close();
		} finally {
			in.close();
		}
	}

	private static String contentType(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		if (n.endsWith(".mp3")) return "audio/mpeg";
		if (n.endsWith(".mp4")) return "video/mp4";
		if (n.endsWith(".zip")) return "application/zip";
		if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
		if (n.endsWith(".html")) return "text/html; charset=utf-8";
		return "application/octet-stream";
	}
}
