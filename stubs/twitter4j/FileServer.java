// Stands in for the lead21 file host behind the API client (twitter4j package, the maker's own client): an HTTP server on
// 127.0.0.1 with a port chosen at start, serving the files LeadServer names (book archives, thumbnails, exam audio and
// pictures, the APK, activity pages, platform pictures, uploaded photos, the Yeepay page), all made from code when first
// asked for.
package twitter4j;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

class FileServer {
	interface Source {
		/** The content at path (query string included), or null when there is none. */
		byte[] load(String path) throws IOException;
	}

	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final HttpServer server;
	final String baseUrl;

	FileServer(final Source source) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getRawPath();
			String query = exchange.getRequestURI().getRawQuery();
			byte[] body = query == null ? get(path, source) : source.load(path + "?" + query);
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				OutputStream out = exchange.getResponseBody();
				out.write(body);
			}
			exchange.close();
		});
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "lead21-files");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		baseUrl = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	/** Stored content, else the source's, kept for the next request. */
	byte[] get(String path, Source source) throws IOException {
		byte[] body = files.get(path);
		if (body == null && (body = source.load(path)) != null) {
			files.put(path, body);
		}
		return body;
	}

	void put(String path, byte[] content) {
		files.put(path, content);
	}

	static byte[] text(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** A w x h PNG of one colour. */
	static byte[] png(int w, int h, int rgb) throws IOException {
		byte[] raw = new byte[h * (1 + 3 * w)];
		for (int y = 0, i = 0; y < h; y++) {
			raw[i++] = 0;
			for (int x = 0; x < w; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			idat.write(buf, 0, deflater.deflate(buf));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", new byte[] { 0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		int n = data.length;
		long c = crc.getValue();
		out.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
		out.write(type.getBytes(StandardCharsets.US_ASCII));
		out.write(data);
		out.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}

	/** Silent MPEG-1 layer III audio, about half a second (128 kbit/s, 44.1 kHz frames of 417 bytes). */
	static byte[] mp3() {
		byte[] audio = new byte[20 * 417];
		for (int i = 0; i < audio.length; i += 417) {
			audio[i] = (byte) 0xFF;
			audio[i + 1] = (byte) 0xFB;
			audio[i + 2] = (byte) 0x90;
			audio[i + 3] = (byte) 0xC4;
		}
		return audio;
	}

	/** A zip of the given entries, in order. */
	static byte[] zip(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			zip.putNextEntry(new ZipEntry(e.getKey()));
			zip.write(e.getValue());
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}
}
