import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * Pull reader of XML events: END_DOCUMENT 8, END_TAG 16 (XmlEndTag), START_TAG 64 (XmlStartTag),
 * TEXT 128 (entities decoded). Tags are not matched, so an unclosed root such as
 * {@code <stream:stream>} simply ends with the document. {@code <x/>} gives a start and an end tag;
 * {@code <?..?>}, comments and other {@code <!..>} declarations are skipped. Asking for an event after
 * END_DOCUMENT throws.
 */
public class XmlReader {
	public static final int END_DOCUMENT = 8;
	public static final int END_TAG = 16;
	public static final int START_TAG = 64;
	public static final int TEXT = 128;

	private Reader reader;
	private int peeked = -2;
	private ParseEvent pendingEnd;
	private boolean ended;

	public XmlReader(Reader reader) {
		this.reader = reader;
	}

	private int peek() throws IOException {
		if (peeked == -2) peeked = reader.read();
		return peeked;
	}

	private int read() throws IOException {
		int c = peek();
		peeked = -2;
		return c;
	}

	/** Reads up to and including the given terminator; false at the end of the input. */
	private boolean skipPast(String end) throws IOException {
		int matched = 0;
		while (matched < end.length()) {
			int c = read();
			if (c == -1) return false;
			if (c == end.charAt(matched)) matched++;
			else matched = (c == end.charAt(0)) ? 1 : 0;
		}
		return true;
	}

	public ParseEvent nextEvent() throws IOException {
		if (pendingEnd != null) {
			ParseEvent e = pendingEnd;
			pendingEnd = null;
			return e;
		}
		if (ended) throw new IOException("read past END_DOCUMENT");

		while (true) {
			int c = peek();
			if (c == -1) {
				ended = true;
				return new ParseEvent(END_DOCUMENT, null);
			}
			if (c != '<') return new ParseEvent(TEXT, decode(readUntil('<')));

			read();
			c = peek();
			if (c == '?') {
				skipPast("?>");
			} else if (c == '!') {
				read();
				if (peek() == '-') skipPast("-->");
				else skipPast(">");
			} else if (c == '/') {
				read();
				String name = readUntil('>').trim();
				read();
				int colon = name.indexOf(':');
				return new XmlEndTag(END_TAG, null, colon < 0 ? null : name.substring(0, colon), name.substring(colon + 1));
			} else {
				return readStartTag();
			}
		}
	}

	private ParseEvent readStartTag() throws IOException {
		String name = readName();
		Vector attributes = new Vector();
		boolean empty = false;

		while (true) {
			skipSpace();
			int c = read();
			if (c == -1 || c == '>') break;
			if (c == '/') {
				empty = true;
				continue;
			}
			String attr = (char) c + readName();
			skipSpace();
			String value = "";
			if (peek() == '=') {
				read();
				skipSpace();
				int quote = read();
				value = decode(readUntil((char) quote));
				read();
			}
			int colon = attr.indexOf(':');
			attributes.addElement(new XmlAttribute(colon < 0 ? null : attr.substring(0, colon), attr.substring(colon + 1), value));
		}

		int colon = name.indexOf(':');
		String prefix = colon < 0 ? null : name.substring(0, colon);
		name = name.substring(colon + 1);
		if (empty) pendingEnd = new XmlEndTag(END_TAG, null, prefix, name);
		return new XmlStartTag(START_TAG, prefix, name, attributes);
	}

	private String readName() throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = peek()) != -1 && c > ' ' && c != '>' && c != '/' && c != '=') sb.append((char) read());
		return sb.toString();
	}

	private void skipSpace() throws IOException {
		while (peek() != -1 && peek() <= ' ') read();
	}

	/** Reads up to (not including) the given character or the end of the input. */
	private String readUntil(char end) throws IOException {
		StringBuffer sb = new StringBuffer();
		while (peek() != -1 && peek() != end) sb.append((char) read());
		return sb.toString();
	}

	/** Decodes the five predefined entities and numeric references; others are kept as written. */
	private static String decode(String s) {
		int amp = s.indexOf('&');
		if (amp < 0) return s;
		StringBuffer sb = new StringBuffer(s.length());
		int from = 0;
		while (amp >= 0) {
			int semi = s.indexOf(';', amp);
			if (semi < 0) break;
			sb.append(s.substring(from, amp));
			String ent = s.substring(amp + 1, semi);
			String repl = null;
			if (ent.equals("lt")) repl = "<";
			else if (ent.equals("gt")) repl = ">";
			else if (ent.equals("amp")) repl = "&";
			else if (ent.equals("quot")) repl = "\"";
			else if (ent.equals("apos")) repl = "'";
			else if (ent.startsWith("#")) {
				try {
					int code = ent.startsWith("#x") ? Integer.parseInt(ent.substring(2), 16) : Integer.parseInt(ent.substring(1));
					repl = String.valueOf((char) code);
				} catch (NumberFormatException e) {
				}
			}
			sb.append(repl != null ? repl : s.substring(amp, semi + 1));
			from = semi + 1;
			amp = s.indexOf('&', from);
		}
		sb.append(s.substring(from));
		return sb.toString();
	}
}
