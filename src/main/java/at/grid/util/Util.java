package at.grid.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Static helpers of the GRID framework: date formats, SQL literals, hashing, files and streams.
 */
public class Util {

	public static final String DATE_READ = "dd.MM.yyyy";
	public static final String DATE_READ_SHORT = "dd.MM.yy";
	public static final String DATETIME_READ = "dd.MM.yyyy HH:mm:ss";
	public static final String DATE_SQL = "yyyy-MM-dd";
	public static final String DATETIME_SQL = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_ISO = "yyyy-MM-dd";
	public static final String DATETIME_ISO = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String DATE_FILE = "yyyyMMdd";
	public static final String DATETIME_FILE = "yyyyMMdd_HHmmss";

	private Util() {
	}

	// ---------------------------------------------------------------- dates

	/**
	 * Parses a date in the given format and time zone; text after a matching prefix is ignored.
	 * @throws ParseException if the text does not start with a date of that format
	 */
	public static Date parseDate(String s, String format, TimeZone tz) throws ParseException {
		if (s == null) throw new ParseException("No date given", 0);
		SimpleDateFormat df = new SimpleDateFormat(format);
		df.setLenient(false);
		if (tz != null) df.setTimeZone(tz);
		return df.parse(s.trim());
	}

	/**
	 * Parses a date, returns def when the text is null or cannot be parsed.
	 */
	public static Date parseDate(String s, String format, TimeZone tz, Date def) {
		try {
			return parseDate(s, format, tz);
		} catch (ParseException ex) {
			return def;
		}
	}

	public static String formatDate(Date d, String format) {
		return formatDate(d, format, null);
	}

	public static String formatDate(Date d, String format, TimeZone tz) {
		if (d == null) return "";
		SimpleDateFormat df = new SimpleDateFormat(format);
		if (tz != null) df.setTimeZone(tz);
		return df.format(d);
	}

	// ---------------------------------------------------------------- SQL

	/**
	 * Returns a quoted SQL literal with single quotes doubled, or <code>null</code>.
	 */
	public static String toSqlString(String s) {
		if (s == null) return "null";
		return "'" + s.replace("'", "''") + "'";
	}

	/**
	 * Returns a quoted SQL timestamp in the given time zone, or <code>null</code>.
	 */
	public static String toSqlString(Date d, TimeZone tz) {
		if (d == null) return "null";
		return "'" + formatDate(d, DATETIME_SQL, tz) + "'";
	}

	/**
	 * Returns an id list for SQL IN, for example (1,2,3).
	 */
	public static String toSqlString(List<Long> ids) {
		return toSqlString(ids, true);
	}

	public static String toSqlString(List<Long> ids, boolean brackets) {
		StringBuilder sb = new StringBuilder();
		for (Long id : ids) {
			if (sb.length() > 0) sb.append(",");
			sb.append(id);
		}
		return "(" + sb + ")";
	}

	// ---------------------------------------------------------------- text and numbers

	/**
	 * Returns the MD5 hash of the text as lower-case hex.
	 */
	public static String md5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest((s == null ? "" : s).getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public static byte[] deflate(String s) {
		Deflater d = new Deflater();
		d.setInput(s.getBytes(StandardCharsets.UTF_8));
		d.finish();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!d.finished()) bos.write(buf, 0, d.deflate(buf));
		d.end();
		return bos.toByteArray();
	}

	public static String inflate(byte[] data) {
		Inflater inf = new Inflater();
		inf.setInput(data);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			while (!inf.finished()) {
				int n = inf.inflate(buf);
				if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break;
				bos.write(buf, 0, n);
			}
		} catch (DataFormatException ex) {
			throw new IllegalArgumentException("Invalid compressed data", ex);
		} finally {
			inf.end();
		}
		return new String(bos.toByteArray(), StandardCharsets.UTF_8);
	}

	public static boolean isNumber(String s) {
		if (s == null) return false;
		try {
			Long.parseLong(s);
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	public static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException ex) {
			return def;
		}
	}

	public static long parseLong(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException ex) {
			return def;
		}
	}

	public static double parseDouble(String s, double def) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException ex) {
			return def;
		}
	}

	/**
	 * Joins the values with commas, for example "a,b".
	 */
	public static String toString(Set<String> values) {
		return String.join(",", values);
	}

	// ---------------------------------------------------------------- files and streams

	public static String getFileNameWithoutExtension(File f) {
		String n = f.getName();
		int i = n.lastIndexOf('.');
		return (i > 0 ? n.substring(0, i) : n);
	}

	/**
	 * Returns the extension without the dot, "" if there is none.
	 */
	public static String getFileExtension(File f) {
		String n = f.getName();
		int i = n.lastIndexOf('.');
		return (i > 0 ? n.substring(i + 1) : "");
	}

	public static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
		os.flush();
	}

	/**
	 * Copies a file, or a folder with all its content.
	 */
	public static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			File[] children = from.listFiles();
			if (children != null) for (File c : children) copy(c, new File(to, c.getName()));
			return;
		}
		if (to.getParentFile() != null) to.getParentFile().mkdirs();
		InputStream is = new FileInputStream(from);
		OutputStream os = null;
		try {
			os = new FileOutputStream(to);
			copy(is, os);
		} finally {
			closeStream(is);
			closeStream(os);
		}
	}

	/**
	 * Deletes a file, or a folder with all its content.
	 */
	public static boolean delete(File f) {
		File[] children = f.listFiles();
		if (children != null) for (File c : children) delete(c);
		return f.delete();
	}

	public static void closeStream(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException ex) {
			// nothing left to do
		}
	}

	public static Logger getLogger(String name) {
		return Logger.getLogger(name);
	}

	/**
	 * Scales an image to the given width, keeping its aspect ratio.
	 */
	public static BufferedImage resizeImage(BufferedImage img, int width) {
		int height = Math.max(1, Math.round((float) img.getHeight() * width / img.getWidth()));
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, width, height, null);
		g.dispose();
		return result;
	}
}
