// Stands in for the back-end's image server: photos uploaded to the server are kept in a temp folder and served
// back by URL under /photo/up/...; a phone-number image shows the seller's number, drawn with JDK imaging;
// every other /photo/... URL (seeded car photos, brand logos) is a solid-colour PNG made in code, its colour
// taken from the path.
package com.cyderix.stub;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;

/** Photo storage and generated images. */
public final class Photos {
	/** Base of every photo URL the server hands out; any host reaches the server through the proxy. */
	public static final String BASE = "http://img.example/photo/";

	static {
		System.setProperty("java.awt.headless", "true");
	}

	private final File dir;
	private int next = 1;

	Photos() {
		try {
			dir = Files.createTempDirectory("shou-photos").toFile();
			dir.deleteOnExit();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Keeps an uploaded photo and returns its URL (http://img.example/photo/up/<n>.<ext>). */
	public synchronized String store(byte[] data, String fileName) {
		String ext = "jpg";
		if (fileName != null && fileName.lastIndexOf('.') > 0) {
			String e = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase().replaceAll("[^a-z0-9]", "");
			if (!e.isEmpty() && e.length() <= 5)
				ext = e;
		}
		String name = (next++) + "." + ext;
		try {
			File f = new File(dir, name);
			Files.write(f.toPath(), data);
			f.deleteOnExit();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return BASE + "up/" + name;
	}

	/** URL of the n-th generated photo of a seeded car (n from 1). */
	public static String carPhoto(String carId, int n) {
		return BASE + "car/" + carId + "/" + n + ".png";
	}

	/** URL of the generated phone-number image of a car (ContractType != 1). */
	public static String phoneImage(String carId) {
		return BASE + "phone/" + carId + ".png";
	}

	/** URL of a brand logo. */
	public static String brandLogo(String brandId) {
		return BASE + "brand/" + brandId + ".png";
	}

	/** Serves GET /photo/...: an uploaded file, a car's phone number, or a generated PNG. */
	Reply serve(Request req, Store store) throws IOException {
		String p = req.path();
		int i = p.toLowerCase().indexOf("/photo/");
		String rest = i < 0 ? p : p.substring(i + 7);
		if (rest.toLowerCase().startsWith("up/")) {
			String name = new File(rest.substring(3)).getName();
			File f = new File(dir, name);
			if (!f.isFile())
				return Reply.notFound(p);
			return Reply.bytes(contentType(name), Files.readAllBytes(f.toPath()));
		}
		if (rest.toLowerCase().startsWith("phone/")) {
			Store.CarSource car = store.car(rest.substring(6).replaceFirst("\\..*", ""));
			return car == null ? Reply.notFound(p) : Reply.bytes("image/png", number(car.Mobile));
		}
		int w = 320, h = 240;
		if (rest.toLowerCase().startsWith("brand/")) {
			w = 64;
			h = 64;
		}
		return Reply.bytes("image/png", png(w, h, colour(rest)));
	}

	private static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".png"))
			return "image/png";
		if (n.endsWith(".gif"))
			return "image/gif";
		if (n.endsWith(".webp"))
			return "image/webp";
		return "image/jpeg";
	}

	/** A PNG of a phone number in dark digits on a white bar, 220 x 40. */
	static byte[] number(String mobile) throws IOException {
		BufferedImage image = new BufferedImage(220, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 220, 40);
		g.setColor(new Color(0x333333));
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
		g.drawString(mobile, 8, 29);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** A mid-tone colour taken from the text's hash (RGB). */
	static int colour(String key) {
		int h = key.hashCode() * 0x9E3779B1;
		int r = 60 + ((h >>> 16) & 0x7F), g = 60 + ((h >>> 8) & 0x7F), b = 60 + (h & 0x7F);
		return (r << 16) | (g << 8) | b;
	}

	/** A PNG of one colour (RGB), w x h. */
	public static byte[] png(int w, int h, int rgb) {
		byte[] row = new byte[1 + 3 * w];
		for (int x = 0; x < w; x++) {
			row[1 + 3 * x] = (byte) (rgb >> 16);
			row[2 + 3 * x] = (byte) (rgb >> 8);
			row[3 + 3 * x] = (byte) rgb;
		}
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++)
			raw.write(row, 0, row.length);
		Deflater d = new Deflater(9);
		d.setInput(raw.toByteArray());
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!d.finished())
			z.write(buf, 0, d.deflate(buf));
		d.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
		byte[] ihdr = new byte[13];
		putInt(ihdr, 0, w);
		putInt(ihdr, 4, h);
		ihdr[8] = 8; // bit depth
		ihdr[9] = 2; // RGB
		chunk(out, "IHDR", ihdr);
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] len = new byte[4];
		putInt(len, 0, data.length);
		out.write(len, 0, 4);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t, 0, 4);
		out.write(data, 0, data.length);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		byte[] c = new byte[4];
		putInt(c, 0, (int) crc.getValue());
		out.write(c, 0, 4);
	}

	private static void putInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}
}
