package hal8999.terminal;

import java.awt.Color;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Static helpers shared by the whole program: console output and logging, error reports, the
 * status line and file dialogs of the main window, text encoding detection, number formatting,
 * option parsing and the release stamp.
 * Everything printed goes to System.out. With no owner window set (tests, headless), the status
 * line calls do nothing and dialogs are not shown.
 */
public final class AppUtil {

	private AppUtil() {
	}

	/** Release stamp "Release &lt;version&gt;:&lt;yyyymmdd&gt;" as read by parseRelease. */
	public static final class Release {
		public final String version;
		public final String date;

		Release(String version, String date) {
			this.version = version;
			this.date = date;
		}
	}

	//------------------------------------------------------------------------------
	// console

	/** Output goes to System.out as it is at each call (m80 points System.err there too). */
	public static void initConsole() {
		System.out.flush();
	}

	public static void print(String s) {
		System.out.print(s);
		System.out.flush();
	}

	public static void println(String s) {
		System.out.println(s);
	}

	public static void printItem(String label, String value) {
		println(label + " : " + value);
	}

	public static void clearItem(String label) {
		println(label + " : ---");
	}

	public static void printInfo(String label, String info) {
		println("[" + label + "] " + info);
	}

	public static void printLoad(String label, File file) {
		println(label + " : Load " + file.getPath());
	}

	public static void printOpen(String label, File file) {
		println(label + " : Open " + file.getPath());
	}

	public static void printSwitch(String label, boolean on) {
		println(label + " : " + (on ? "ON" : "OFF"));
	}

	public static void printError(String item, String message) {
		println(item + " : " + message);
	}

	//------------------------------------------------------------------------------
	// logging

	public static void log(String tag, String message) {
		println(tag == null ? message : "[" + tag + "] " + message);
	}

	public static void logInfo(String tag, String message) {
		log(tag, message);
	}

	public static void setInfo(String tag, String value) {
		log(tag, value);
	}

	public static void logLoading(String tag, File file) {
		log(tag, "Loading " + (file == null ? "(none)" : file.getPath()));
	}

	public static void logError(String tag, Throwable e) {
		log(tag, "ERROR " + e);
	}

	public static void logWarning(String tag, Exception e) {
		log(tag, "WARNING " + e);
	}

	//------------------------------------------------------------------------------
	// error reports: printed, and shown on the status line when there is one

	public static void reportError(String label, Exception e) {
		String s = (label == null ? "" : label + " : ") + "ERROR " + e;
		println(s);
		showText(s, true);
	}

	public static void reportWarning(String label, IOException e) {
		println((label == null ? "" : label + " : ") + "WARNING " + e);
	}

	public static void reportReadError(IOException e, File file) {
		reportError(file.getPath(), e);
	}

	public static void warn(String label, IOException e) {
		reportWarning(label, e);
	}

	/**
	 * What a loader returns when the file could not be used: its directory, which callers take
	 * as "nothing loaded" (the same as a cancelled dialog).
	 */
	public static File failedFile(File file) {
		File dir = file.getAbsoluteFile().getParentFile();
		return dir != null ? dir : new File(System.getProperty("user.dir"));
	}

	//------------------------------------------------------------------------------
	// main window: status line and dialogs

	private static Frame owner;
	private static JLabel statusLine;
	private static final String[] indicators = new String[4];
	private static final Map<String, String> fileNames = new LinkedHashMap<String, String>();
	private static String lastText = "";
	private static boolean lastAlert;

	public static void setOwner(Frame frame, JLabel status) {
		owner = frame;
		statusLine = status;
	}

	public static void showIndicator(int index, String text, boolean alert) {
		synchronized (indicators) {
			indicators[index & 3] = text;
		}
		showText(null, alert);
	}

	public static void showIndicatorText(int index, String label, String text, boolean alert) {
		showIndicator(index, label + " " + text, alert);
	}

	public static void showFileName(String label, String name) {
		synchronized (indicators) {
			if (name == null) fileNames.remove(label);
			else fileNames.put(label, name);
		}
		showText(null, false);
	}

	public static void showMessage(String title, String message) {
		final Frame f = owner;
		if (f == null) {
			log(title, message);
			return;
		}
		final String t = title == null ? "m80" : title;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(f, message, t, JOptionPane.INFORMATION_MESSAGE);
			}
		});
	}

	/** Rebuilds the status line: indicators, file names, then the last message. */
	private static void showText(String message, boolean alert) {
		final JLabel label = statusLine;
		if (label == null) return;
		final StringBuilder sb = new StringBuilder(" ");
		synchronized (indicators) {
			if (message != null) {
				lastText = message;
				lastAlert = alert;
			}
			for (String s : indicators) if (s != null) sb.append(s).append(' ');
			for (Map.Entry<String, String> e : fileNames.entrySet())
				sb.append(e.getKey()).append(':').append(e.getValue()).append("  ");
			sb.append(lastText);
			alert |= lastAlert;     // the message keeps its colour; an alert indicator shows red once
		}
		final String text = sb.toString();
		final Color color = alert ? Color.RED : null;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				label.setText(text);
				label.setForeground(color);
			}
		});
	}

	/**
	 * A directory opens a chooser in it; the chosen file is returned, or the directory when the
	 * dialog is cancelled or cannot be shown. A file is returned as given.
	 */
	public static File selectFile(String label, File file) {
		return choose(label, file, false);
	}

	public static File selectSaveFile(String label, File file) {
		return choose(label, file, true);
	}

	private static File choose(final String label, final File file, final boolean save) {
		if (!file.isDirectory() || owner == null) return file;
		final File[] result = {file};
		Runnable r = new Runnable() {
			public void run() {
				File f = save ? SwingUtil.saveFileDialog(owner, label, file)
							  : SwingUtil.openFileDialog(owner, label, file);
				if (f != null) result[0] = f;
			}
		};
		if (SwingUtilities.isEventDispatchThread()) r.run();
		else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (Exception e) {
				logError(label, e);
			}
		}
		return result[0];
	}

	//------------------------------------------------------------------------------
	// files

	/** name against dir unless absolute, made canonical. */
	public static String resolvePath(String dir, String name) throws IOException {
		File f = new File(name);
		if (!f.isAbsolute()) f = new File(dir, name);
		return f.getCanonicalPath();
	}

	public static File resolveFile(String dir, String name) {
		File f = new File(name);
		if (!f.isAbsolute()) f = new File(dir, name);
		try {
			return f.getCanonicalFile();
		} catch (IOException e) {
			return f.getAbsoluteFile();
		}
	}

	//------------------------------------------------------------------------------
	// encodings

	private static final int SAMPLE = 1 << 16;

	/** Charset of files that are not UTF-8: MS932 where the runtime has it, else the platform's. */
	private static String fallbackEncoding() {
		return Charset.isSupported("MS932") ? "MS932" : Charset.defaultCharset().name();
	}

	private static byte[] head(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] b = new byte[(int)Math.min(SAMPLE, Math.max(0L, file.length()))];
			int n = 0, r;
			while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) n += r;
			if (n < b.length) b = java.util.Arrays.copyOf(b, n);
			return b;
		} finally {
			in.close();
		}
	}

	private static boolean decodes(byte[] b, String charset, boolean truncated) {
		try {
			Charset.forName(charset).newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(b, 0, truncated ? trimTail(b) : b.length));
			return true;
		} catch (CharacterCodingException e) {
			return false;
		}
	}

	/** A sample cut at SAMPLE bytes may end inside a character: drop up to 3 trailing bytes >= 0x80. */
	private static int trimTail(byte[] b) {
		int n = b.length;
		for (int i = 0; i < 3 && n > 0 && (b[n - 1] & 0x80) != 0; i++) n--;
		return n;
	}

	private static String textEncoding(byte[] b, boolean truncated) {
		if (b.length >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF)
			return "UTF-8";
		if (b.length >= 2 && (((b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF)
				|| ((b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE)))
			return "UTF-16";
		if (decodes(b, "UTF-8", truncated)) return "UTF-8";
		return null;
	}

	/** Charset name for an InputStreamReader: UTF-8 (BOM or valid bytes), UTF-16 by BOM, else the fallback. */
	public static String detectEncoding(File file) {
		try {
			byte[] b = head(file);
			String s = textEncoding(b, file.length() > b.length);
			if (s != null) return s;
		} catch (IOException e) {
			// the reader that follows reports it
		}
		return fallbackEncoding();
	}

	/**
	 * The charset of a text file, or null when the file is not text (control bytes other than
	 * TAB, LF, FF, CR, EOF(0x1A) and ESC, or bytes no charset decodes).
	 */
	public static String detectTextEncoding(File file) throws IOException {
		byte[] b = head(file);
		boolean truncated = file.length() > b.length;
		String s = textEncoding(b, truncated);
		if ("UTF-16".equals(s)) return s;
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xFF;
			if (c < 0x20 && c != 9 && c != 10 && c != 12 && c != 13 && c != 0x1A && c != 0x1B) return null;
			if (c == 0x7F) return null;
		}
		if (s != null) return s;
		s = fallbackEncoding();
		return decodes(b, s, truncated) ? s : null;
	}

	//------------------------------------------------------------------------------
	// formatting

	public static int digitsFor(int max) {
		int n = 1;
		while ((max /= 10) != 0) n++;
		return n;
	}

	/** value right aligned in width, filled on the left with fill. */
	public static String formatPadded(int value, char fill, int width) {
		StringBuilder sb = new StringBuilder(Integer.toString(value));
		while (sb.length() < width) sb.insert(0, fill);
		return sb.toString();
	}

	public static String formatNumber(int value, int width) {
		return formatPadded(value, ' ', width);
	}

	public static String formatCounter(int value, int width) {
		return formatPadded(value, '0', width);
	}

	public static String formatIndex(int value, int width) {
		return formatPadded(value, '0', width);
	}

	/** s filled with spaces on the right up to width (longer text is kept whole). */
	public static String pad(String s, int width) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < width) sb.append(' ');
		return sb.toString();
	}

	/** Upper-case hex of value, bytes bytes wide (two digits each). */
	public static String toHex(int value, int bytes) {
		String s = Integer.toHexString(value).toUpperCase();
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < bytes * 2) sb.insert(0, '0');
		return sb.toString();
	}

	/** Every line of text with prefix in front. */
	public static String indent(String text, String prefix) {
		StringBuilder sb = new StringBuilder();
		String[] lines = text.split("\r\n|\r|\n", -1);
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) sb.append('\n');
			sb.append(prefix).append(lines[i]);
		}
		return sb.toString();
	}

	/** Full-width ASCII and the ideographic space become their ASCII forms; the rest is kept. */
	public static String normalize(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '\uFF01' && c <= '\uFF5E') c = (char)(c - 0xFEE0);
			else if (c == '\u3000') c = ' ';
			sb.append(c);
		}
		return sb.toString();
	}

	/** "Release 1b11:20220331" -> "Release 1b11". */
	public static String formatRelease(String stamp) {
		int i = stamp.indexOf(':');
		return i < 0 ? stamp : stamp.substring(0, i);
	}

	//------------------------------------------------------------------------------
	// parsing

	public static int parseInt(String s) throws NumberFormatException {
		return Integer.parseInt(s.trim());
	}

	/**
	 * The number in an option or command: the last run of digits, negative when a '-' stands
	 * right before it ("-skip2" is 2, "mix-1" is -1). -1 when there are no digits.
	 */
	public static int getInt(String s) throws NumberFormatException {
		int end = s.length();
		while (end > 0 && !Character.isDigit(s.charAt(end - 1))) end--;
		if (end == 0) return -1;
		int start = end;
		while (start > 0 && Character.isDigit(s.charAt(start - 1))) start--;
		if (start > 0 && s.charAt(start - 1) == '-') start--;
		return Integer.parseInt(s.substring(start, end));
	}

	/** The index after the last ':' ("R_EX:5" is 5); -1 when there is none or it is no number. */
	public static int parseIndex(String key) {
		int i = key.lastIndexOf(':');
		if (i < 0) return -1;
		try {
			int n = Integer.parseInt(key.substring(i + 1).trim());
			return n < 0 ? -1 : n;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * The comma separated numbers after '=' ("-boot=1,,3") into values in order; an empty field
	 * leaves its position unchanged, extra fields are ignored.
	 */
	public static void parseInts(String s, int[] values) throws NumberFormatException {
		int i = s.indexOf('=');
		String[] fields = s.substring(i + 1).split(",", -1);
		for (int k = 0; k < fields.length && k < values.length; k++) {
			String f = fields[k].trim();
			if (f.length() > 0) values[k] = Integer.decode(f);
		}
	}

	//------------------------------------------------------------------------------
	// release stamp

	/** "Release &lt;version&gt;:&lt;8 digits&gt;", or null when the stamp cannot be read. */
	public static Release parseRelease(String stamp) {
		if (stamp == null || !stamp.startsWith("Release ")) return null;
		String s = stamp.substring(8).trim();
		int i = s.indexOf(':');
		if (i <= 0) return null;
		String version = s.substring(0, i), date = s.substring(i + 1).trim();
		if (!version.matches("[0-9A-Za-z.]+") || !date.matches("[0-9]{8}")) return null;
		return new Release(version, date);
	}

	/** Refuses only a stamp that could not be read; no date is compared. */
	public static boolean isRejected(Release release) {
		if (release != null) return false;
		println("Release : unreadable release stamp");
		return true;
	}
}
