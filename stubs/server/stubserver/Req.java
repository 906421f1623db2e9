/*
 * Stand-in for the app's backend (see Server): one parsed request. Query strings and form bodies
 * arrive raw, as the app's HTTPClient writes them (not URL-encoded): "k=v&k=v", split on the
 * first '=' only. Multipart bodies (HttpMultipartPost) are parsed here into fields and files.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses one request once, in the constructor, which reads and closes the whole body, so it has to
 * be built before anything else touches the exchange's input. The raw query is split into params
 * first, then a URL-encoded form body or a multipart body adds to the same map, so a later key
 * replaces an earlier one. The multipart parser scans the bytes for the boundary lines and reads
 * each part's headers up to the blank line. A part with a filename goes to files; any other part
 * is decoded as text in the charset of its own Content-Type, or UTF-8 when it has none. Values are
 * kept undecoded; decoded() URL-decodes one on request and returns it unchanged when its escapes
 * are malformed.
 */
final class Req {

	/** One file of a multipart body. */
	static final class Part {
		final String fileName;
		final byte[] data;

		Part(String fileName, byte[] data) {
			this.fileName = fileName;
			this.data = data;
		}
	}

	final String method;
	/** The decoded path, e.g. "/api/storylist". */
	final String path;
	/** Raw values: query first, then form or multipart fields (a later key wins). */
	final Map<String, String> params = new LinkedHashMap<String, String>();
	final Map<String, Part> files = new LinkedHashMap<String, Part>();

	Req(HttpExchange exchange) throws IOException {
		this.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
		this.path = exchange.getRequestURI().getPath();
		parsePairs(exchange.getRequestURI().getRawQuery(), params);
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = readAll(exchange.getRequestBody());
		if (body.length > 0 && contentType != null) {
			String lower = contentType.toLowerCase(Locale.ROOT);
			if (lower.startsWith("multipart/")) {
				String boundary = headerParam(contentType, "boundary");
				if (boundary != null) {
					parseMultipart(body, boundary);
				}
			} else if (lower.startsWith("application/x-www-form-urlencoded")) {
				parsePairs(new String(body, charsetOf(contentType)), params);
			}
		}
	}

	String get(String key) {
		return params.get(key);
	}

	/** The value URL-decoded (UTF-8), for the callers that do encode (the place search). */
	String decoded(String key) {
		String raw = params.get(key);
		if (raw == null) {
			return null;
		}
		try {
			return URLDecoder.decode(raw, "UTF-8");
		} catch (IllegalArgumentException e) {
			return raw;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void parsePairs(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			if (eq < 0) {
				into.put(pair, "");
			} else {
				into.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
	}

	private void parseMultipart(byte[] body, String boundary) {
		byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, first, 0);
		if (pos < 0) {
			return;
		}
		pos += first.length;
		while (pos + 1 < body.length) {
			if (body[pos] == '-' && body[pos + 1] == '-') {
				break; // closing delimiter
			}
			// rest of the delimiter line
			while (pos < body.length && body[pos] != '\n') {
				pos++;
			}
			pos++;
			int headersEnd = indexOf(body, headEnd, pos);
			if (headersEnd < 0) {
				break;
			}
			String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
			int dataStart = headersEnd + headEnd.length;
			int dataEnd = indexOf(body, next, dataStart);
			if (dataEnd < 0) {
				break;
			}
			addPart(headers, Arrays.copyOfRange(body, dataStart, dataEnd));
			pos = dataEnd + next.length;
		}
	}

	private void addPart(String headers, byte[] data) {
		String disposition = null;
		String type = null;
		for (String line : headers.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
			String value = line.substring(colon + 1).trim();
			if (name.equals("content-disposition")) {
				disposition = value;
			} else if (name.equals("content-type")) {
				type = value;
			}
		}
		if (disposition == null) {
			return;
		}
		String name = headerParam(disposition, "name");
		if (name == null) {
			return;
		}
		String fileName = headerParam(disposition, "filename");
		if (fileName != null) {
			files.put(name, new Part(fileName, data));
		} else {
			params.put(name, new String(data, type == null ? StandardCharsets.UTF_8 : charsetOf(type)));
		}
	}

	/** A parameter of a header value such as {@code form-data; name="x"; filename="y"}. */
	private static String headerParam(String header, String param) {
		Matcher m = Pattern.compile("(?i)(?:^|;)\\s*" + Pattern.quote(param)
				+ "\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))").matcher(header);
		if (!m.find()) {
			return null;
		}
		return m.group(1) != null ? m.group(1) : m.group(2);
	}

	private static Charset charsetOf(String contentType) {
		String cs = headerParam(contentType, "charset");
		if (cs != null) {
			try {
				return Charset.forName(cs);
			} catch (RuntimeException e) {
				// unknown name: UTF-8 below
			}
		}
		return StandardCharsets.UTF_8;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[16384];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
