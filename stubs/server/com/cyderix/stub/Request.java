// Stands in for the back-end's request reader: parameters (names without case) from the query string and from
// url-encoded or multipart bodies, uploaded files, and the raw query the sign check needs.
package com.cyderix.stub;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** One request as the endpoints see it. */
public final class Request {

	/** One file part of a multipart body. */
	public static final class Part {
		public final String name;
		public final String fileName;
		public final String contentType;
		public final byte[] data;

		Part(String name, String fileName, String contentType, byte[] data) {
			this.name = name;
			this.fileName = fileName;
			this.contentType = contentType;
			this.data = data;
		}
	}

	private final String path;
	private final String rawQuery;
	private final byte[] body;
	private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, List<String>> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, List<Part>> files = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final ShouServer server;

	Request(ShouServer server, String path, String rawQuery, Map<String, List<String>> headers, byte[] body) {
		this.server = server;
		this.path = path;
		this.rawQuery = rawQuery;
		this.body = body == null ? new byte[0] : body;
		if (headers != null)
			this.headers.putAll(headers);
		parseUrlEncoded(rawQuery);
		String ct = header("Content-Type");
		if (this.body.length > 0 && ct != null) {
			String lct = ct.toLowerCase();
			if (lct.startsWith("multipart/form-data"))
				parseMultipart(ct);
			else if (lct.startsWith("application/x-www-form-urlencoded"))
				parseUrlEncoded(new String(this.body, StandardCharsets.UTF_8));
		}
	}

	public ShouServer server() { return server; }

	public Store store() { return server.store(); }

	/** The path alone, as sent (e.g. "/api/CarSource"). */
	public String path() { return path; }

	/** The query string as sent, not decoded (null when there is none). */
	public String rawQuery() { return rawQuery; }

	public String header(String name) {
		List<String> v = headers.get(name);
		return v == null || v.isEmpty() ? null : v.get(0);
	}

	/** First value of the parameter (query first, then body), name without case; null when absent. */
	public String get(String name) {
		List<String> v = params.get(name);
		return v == null || v.isEmpty() ? null : v.get(0);
	}

	/** First value, trimmed; def when absent or blank. */
	public String get(String name, String def) {
		String v = get(name);
		return v == null || v.trim().isEmpty() ? def : v.trim();
	}

	/** First value as an int; def when absent, blank or not a number. */
	public int getInt(String name, int def) {
		String v = get(name);
		if (v == null)
			return def;
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public boolean has(String name) {
		String v = get(name);
		return v != null && !v.trim().isEmpty();
	}

	/** Every file part sent under the name, in order (several files under one name are all kept). */
	public List<Part> files(String name) {
		List<Part> v = files.get(name);
		return v == null ? Collections.<Part>emptyList() : Collections.unmodifiableList(v);
	}


	private void add(String name, String value) {
		params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
	}

	private void parseUrlEncoded(String q) {
		if (q == null || q.isEmpty())
			return;
		for (String pair : q.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String n = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			add(decode(n), decode(v));
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private void parseMultipart(String contentType) {
		String boundary = null;
		for (String p : contentType.split(";")) {
			p = p.trim();
			if (p.toLowerCase().startsWith("boundary=")) {
				boundary = p.substring(9);
				if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1)
					boundary = boundary.substring(1, boundary.length() - 1);
			}
		}
		if (boundary == null)
			return;
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break; // closing delimiter
			// skip the CRLF after the delimiter
			if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n')
				start += 2;
			else if (start < body.length && body[start] == '\n')
				start += 1;
			int next = indexOf(body, delim, start);
			if (next < 0)
				break;
			int end = next;
			// the part ends with CRLF before the next delimiter
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n')
				end -= 2;
			else if (end >= 1 && body[end - 1] == '\n')
				end -= 1;
			readPart(start, end);
			pos = next;
		}
	}

	private void readPart(int start, int end) {
		int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
		int dataStart;
		if (hdrEnd < 0 || hdrEnd > end) {
			hdrEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (hdrEnd < 0 || hdrEnd > end)
				return;
			dataStart = hdrEnd + 2;
		} else {
			dataStart = hdrEnd + 4;
		}
		String hdrs = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
		String name = null, fileName = null, ct = null;
		for (String line : hdrs.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon < 0)
				continue;
			String hn = line.substring(0, colon).trim();
			String hv = line.substring(colon + 1).trim();
			if (hn.equalsIgnoreCase("Content-Disposition")) {
				name = attr(hv, "name");
				fileName = attr(hv, "filename");
			} else if (hn.equalsIgnoreCase("Content-Type")) {
				ct = hv;
			}
		}
		if (name == null)
			return;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		if (end > dataStart)
			data.write(body, dataStart, end - dataStart);
		if (fileName != null) {
			files.computeIfAbsent(name, k -> new ArrayList<>()).add(new Part(name, fileName, ct, data.toByteArray()));
		} else {
			add(name, new String(data.toByteArray(), StandardCharsets.UTF_8));
		}
	}

	private static String attr(String header, String attr) {
		for (String p : header.split(";")) {
			p = p.trim();
			int eq = p.indexOf('=');
			if (eq < 0)
				continue;
			if (p.substring(0, eq).trim().equalsIgnoreCase(attr)) {
				String v = p.substring(eq + 1).trim();
				if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1)
					v = v.substring(1, v.length() - 1);
				return v;
			}
		}
		return null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
