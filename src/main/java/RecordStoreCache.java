import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordStoreCache  {
	public static Hashtable recordIndex = new Hashtable();//maps cache keys to record ids in the "files" store
	public static int cachedBytes = 0;
	public static RecordStore store = null;

	//highlight colors used while drawing marked text
	public static int highlightColor;
	public static int altHighlightColor;
	public static int activeHighlight;

	static {
		initCrcTable();
		highlightColor = 0;
		altHighlightColor = 0;
		activeHighlight = -1;
	}

	private static String getSystemProperty(String prop) {
	String value = null;
	try {
		value = System.getProperty(prop);
	}
	catch (Exception e) {
	}
	return value;
	}//private static String getSystemProperty(String prop)

	private static boolean isClassAvailable(String name) {
	boolean result = true;
	try {
		Class.forName(name);
	}
	catch (java.lang.ClassNotFoundException e) {
		result = false;
	}
	return result;
	}//private static boolean isClassAvailable(String name)

	public static int detectPlatform(int screenWidth) {
	String s;

	s = getSystemProperty("microedition.platform");

	if (null != s) s = s.toLowerCase().trim();
	else s = "";

	if (s.indexOf("nokia") != -1) {
		if (176 <= screenWidth) return 7;
	}
	else if (s.startsWith("sonyericsson")) return 3;
	else if (isClassAvailable("com.siemens.mp.lcdui.Image")) return 2;
	else if (
		isClassAvailable(
			"com.motorola.phonebook.PhoneBookRecord"
		) ||
		isClassAvailable(
			"com.motorola.phonebook.PhoneBookRecord"
		) ||
		isClassAvailable("com.motorola.Dialer") ||
		isClassAvailable("com.motorola.phone.Dialer") ||
		isClassAvailable(
			"com.motorola.graphics.j3d.Light"
		) ||
		isClassAvailable(
			"com.motorola.lwt.ComponentScreen"
		) ||
		isClassAvailable("com.motorola.game.GameScreen") ||
		isClassAvailable(
			"com.motorola.funlight.FunLight"
		) ||
		isClassAvailable(
			"com.motorola.multimedia.Lighting"
		) ||
		isClassAvailable(
			"com.motorola.io.ConnectorEvent"
		) ||
		isClassAvailable(
			"com.motorola.extensions.ScalableJPGImage"
		)
	) return 4;
	else if (
		isClassAvailable("com.samsung.util.AudioClip") ||
		isClassAvailable("com.samsung.util.LCDLight") ||
		isClassAvailable("com.samsung.util.SM") ||
		isClassAvailable("com.samsung.util.SMS") ||
		isClassAvailable("com.samsung.util.Vibration")
	) return 5;
	if (s.endsWith("javasdk")) return -1;
	return 6;
	}//public static int detectPlatform(int screenWidth)

	private static int[] crcTable;

	private static void initCrcTable() {
	int c, n, k;

	crcTable = new int[256];
	for (n = 0; n <= 255; n++) {
		c = n;
		for (k = 8; 0 < k; k--) {
		if ((c & 1) == 1) c = 0xedb88320 ^ (c >>> 1);
		else c >>>= 1;
		}
		crcTable[n] = c;
	}
	}//private static void initCrcTable()

	private static int computeCrc(byte buf[]) {
	int i = 0, crc = 0xffffffff, len = buf.length;

	while(len-- != 0) {
		crc = crcTable[(crc ^ buf[i++]) & 0xff] ^ (crc >>> 8);
	}
	return crc;
	}//private static int computeCrc(byte buf[])

	public static String escapeChars(String str) {
	StringBuffer buf = new StringBuffer();
	char c;
	int msb, lsb, i, len = str.length();

	for (i = 0; i < len; i++) {
		c = str.charAt(i);
		if (PageEngine.offline) {//offline: only '&' is escaped
			if (c == '&') {
			buf.append('%');
			msb = (int)c;
			msb >>= 4;
			lsb=(int)c;
			lsb &= 0x0f;
			if (lsb < 10) lsb += '0';
			else lsb += 'A'-10;
			buf.append(msb);
			buf.append(String.valueOf((char)lsb));
			}
			else buf.append(c);
		}
		else if (
			(c>=' ' && c<='/') ||
			(c>=':' && c<='@') ||
			(c>='[' && c<='`') ||
			(c>='{' && c<='~') ||
			(c>=224 && c<=255) ||
			(c>=192 && c<=223)
		) {
			buf.append('%');
			msb = (int)c;
			msb >>= 4;
			lsb=(int)c;
			lsb &= 0x0f;
			if (lsb < 10) lsb += '0';
			else lsb += 'A'-10;
			if (msb < 10) msb += '0';
			else msb += 'A'-10;
			buf.append(String.valueOf((char)msb));
			buf.append(String.valueOf((char)lsb));
		}
		else buf.append(c);
	}
	return buf.toString();
	}//public static String escapeChars(String str)

	private static boolean isHexDigit(char c) {
	if ((c >= '0' && c <= '9') ||
		(c >= 'a' && c <= 'f') ||
		(c >= 'A' && c <= 'F')
	) return true;
	return false;
	}//private static boolean isHexDigit(char c)

	public static String encodeString(String str) {
		return encodeNonAscii(str);
	}//public static String encodeString(String str)

	private static String encodeNonAscii(String str) {
	if (null == str) return "";
	StringBuffer buf = new StringBuffer();
	char c;
	int msb, lsb, lowNibble, i, len = str.length();

	for (i = 0; i < len; i++) {
		c = str.charAt(i);
		if (!PageEngine.offline &&
			(c=='+' || (c>='0'&&c<='9') || (c>='a'&&c<='z') || (c>='A'&&c<='Z'))
		)
			buf.append(c);
		else if (PageEngine.offline && c=='%') {//keep already escaped sequences
			buf.append(c);
			if (i+1 < len && isHexDigit(str.charAt(i+1))) {
				i++;
				buf.append(str.charAt(i));
				if (i+1 < len && isHexDigit(str.charAt(i+1))) {
					i++;
					buf.append(str.charAt(i));
				}
			}
		}
		else {
			while ((lsb = ((int)c)&0xff) != 0 && c > 0) {
				buf.append('%');

				msb=lsb;
				msb >>= 4;

				lowNibble = lsb&0x0f;

				if (lowNibble < 10) lowNibble += '0';
				else lowNibble += 'a'-10;
				if (msb < 10) msb += '0';
				else msb += 'a'-10;

				buf.append(String.valueOf((char)msb));
				buf.append(String.valueOf((char)lowNibble));
				c >>= 8;
			}
		}
	}
	return buf.toString();
	}//private static String encodeNonAscii(String str)

	public static String[] htmlTags = new String[] {
		"img", "b", "i", "u", "a", "p", "table", "tr", "td", "s", "lj"
	};

	private static StringBuffer stripHtmlTags(StringBuffer content) {
	int i, begin = 0, end = 0;
	String ostr = content.toString();
	String low = ostr.toLowerCase();

	for (i = 0; i < htmlTags.length; i++) {
		begin = 0;
		while (0 <= (
			begin = low.indexOf(
				new StringBuffer().append("<").
				append(htmlTags[i]).toString(), begin
			)
		)) {
			if (-1 == (end = low.indexOf(">", begin))) {
				ostr = ostr.substring(0, begin);
				low = low.substring(0, begin);
				break;
			}
			ostr = new StringBuffer().
			append(ostr.substring(0, begin)).
			append(ostr.substring(end+1)).toString();

			low = new StringBuffer().
			append(low.substring(0, begin)).
			append(low.substring(end+1)).toString();
		}
		begin = 0;
		end = 0;
		while (0 <= (
			begin = low.indexOf(
				new StringBuffer().append("</").
				append(htmlTags[i]).toString(), begin
			)
		)) {
			if (-1 == (end = low.indexOf(">", begin)))
				break;
			ostr = new StringBuffer().
			append(ostr.substring(0, begin)).
			append(ostr.substring(end+1)).toString();

			low = new StringBuffer().
			append(low.substring(0, begin)).
			append(low.substring(end+1)).toString();
		}
	}
	return new StringBuffer(ostr);
	}//private static StringBuffer stripHtmlTags(StringBuffer content)

	public static String urlDecode(String str, boolean full) {
	StringBuffer buf = new StringBuffer();
	char c;
	int bytes[] = new int[5];
	int code, digit, i, k, len = str.length(), byteCount;

	if (full) {
		for (i = 0; i < len; i++) {
			byteCount = 1;
			c = str.charAt(i);
			if (c=='+') buf.append(' ');
			else {
				if (c=='%') {
					i++;
					digit = str.charAt(i);
					for (k = 0; k < byteCount; k++) {
						if (k != 0) {
							i++;
							c = str.charAt(i);
							if (c != '%') {
								System.out.println("Error::urlDecodeFull");
							}
							i++;
							digit = str.charAt(i);
						}
						if (digit >= 'a') digit -= 32;
						digit -= '0';
						if (digit < 10) bytes[k] = digit;
						else bytes[k] = digit - 7;
						if (k == 0) {//number of bytes in the UTF-8 sequence
							byteCount = 1;
							if ((bytes[0] & 15) == 15) byteCount = 4;
							else if ((bytes[0] & 14) == 14) byteCount = 3;
							else if ((bytes[0] & 12) == 12) byteCount = 2;
						}
						bytes[k] <<= 4;
						i++;
						digit = str.charAt(i);
						if (digit >= 'a') digit -= 32;
						digit -= '0';
						if (digit < 10) bytes[k] |= digit;
						else bytes[k] |= digit - 7;
					}
				}
				else bytes[0] = c;

				if (byteCount == 2)
					code = ((0x1f & bytes[0])<<6) | (0x7f & bytes[1]);
				else if (byteCount == 3)
					code = ((((0xf & bytes[0])<<6) | (0x7f & bytes[1]))<<6) | (0x7f & bytes[2]);
				else if (byteCount == 4)
					code = ((((((7 & bytes[0])<<6) | (0x7f & bytes[1]))<<6) | (0x7f & bytes[2]))<<6) | (0x7f & bytes[3]);
				else
					code = bytes[0];
				buf.append((char)code);
			}
		}
		return stripHtmlTags(buf).toString();
	}
	else {
		try {
			return new String(str.getBytes(), "utf-8");
		}
		catch (Exception ex) {
		}
	}

	return str;
	}//public static String urlDecode(String str, boolean full)

	public static Object[] vectorToArray(Vector vec) {
	Object[] oarr = null;
	int i;
	if (null != vec) {
		oarr = new Object[vec.size()];
		for (i = vec.size()-1; i >= 0; i--) oarr[i] = vec.elementAt(i);
	}
	return oarr;
	}

	public static int countLines(String text) {
	int i, len, lineCount = 0;
	if (null != text && !text.equals("")) {

		for (i = 0, len = text.length(); i < len; i++)
			if (text.charAt(i) == '\n') lineCount++;

		if (!text.endsWith("\n")) lineCount++;
	}
	return lineCount;
	}//public static int countLines(String text)

	public static String getLine(String text, int beginIndex) {
	int endIndex = beginIndex;
	String res = null;
	if (null != text && !text.equals("")) {

		for (int len = text.length(); endIndex < len && text.charAt(endIndex) != '\n'; endIndex++);

		res = text.substring(beginIndex, endIndex);
	}
	return res;
	}//public static String getLine(String text, int beginIndex)

	public static int stringWidth(String str, Font fnt) {
	int i;
	char c;
	StringBuffer cyrstr;

	if (null != str && !"".equals(str)) {
		cyrstr = new StringBuffer(str);

		for (i = cyrstr.length()-1; i >= 0; i--) {
			c = cyrstr.charAt(i);
			if (c>=0x00C0 && c<0x0100) {
				cyrstr.setCharAt(i, c = (char)(0x350+c));
			}
		}
		return fnt.stringWidth(cyrstr.toString());
	}
	return 0;
	}//public static int stringWidth(String str, Font fnt)

	public static void drawGradient(Graphics gc, boolean vertical,
	int from, int to, int X, int Y, int width, int height
	) {
	int R, G, B, fR, fG, fB, R_to, G_to, B_to;
	int dR, dG, dB, len;

	if (-1 == to || to==from) {
		gc.setColor(from);
		gc.fillRect(X, Y, width, height);
	}
	else {
		len = width;
		if (vertical) len = height;

		R_to = (to >> 8) & 0xff00;
		G_to = (to) & 0xff00;
		B_to = (to << 8) & 0xff00;

		R = fR = dR = (from >> 8) & 0xff00;
		G = fG = dG = (from) & 0xff00;
		B = fB = dB = (from << 8) & 0xff00;

		dR = (R_to - dR)/(len);
		dG = (G_to - dG)/(len);
		dB = (B_to - dB)/(len);

		for (int i = 0; i < len; i++) {
			fR = (R) & 0xff00;
			fG = (G) & 0xff00;
			fB = B;

			fB >>= 8;

			gc.setColor(
				(fR << 8) |
				(fG)      |
				(fB)
			);
			if (vertical) {
				gc.drawLine(
					X, Y+i,
					X + width, Y+i
				);
			}
			else {
				gc.drawLine(
					X+i, Y,
					X+i, Y + height
				);
			}

			R += dR;
			G += dG;
			B += dB;
		}
	}
	}//public static void drawGradient(Graphics ...)

	public static void drawTiledImage(Graphics gc, Image image,
	int  X, int  Y, int  width,
	int  height, boolean stretch,
	boolean vertical
	) {
	int i, imw, imh, dX, clipX, clipY, clipWidth, clipHeight;

	if (null != image) {
		imw = image.getWidth();
		imh = image.getHeight();

		if (!stretch) {
			gc.drawImage(
				image, X+(width-imw)/2,
				Y+(height-imh)/2, Graphics.TOP | Graphics.LEFT
			);
		}
		else {
			clipX = gc.getClipX();
			clipY = gc.getClipY();
			clipWidth = gc.getClipWidth();
			clipHeight = gc.getClipHeight();

			if (vertical) {
				dX = X+(width-imw)/2;
				for (i = 0; i < height; i++) {
					if (Y+i >= clipY) {
						gc.setClip(clipX,  Y+i, clipWidth, 1);
						gc.drawImage(
							image, dX,
							Y + i - i * imh / height,
							Graphics.TOP | Graphics.LEFT
						);
					}
				}
			}
			else {
				for (i = 0; i < width; i++) {
					gc.setClip(X + i, Y, 1, height);
					gc.drawImage(
						image, X + i - i * imw / width,
						Y, Graphics.TOP | Graphics.LEFT
					);
				}
			}

			gc.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
	}//public static void drawTiledImage(Graphics gc, Image image,

	public static void drawImageCentered(Graphics gc, Image im,
	int X, int Y
	) {
	if (null != im) {
		gc.drawImage(
			im, X-(im.getWidth() >> 1),
			Y-(im.getHeight() >> 1),
			Graphics.TOP | Graphics.LEFT
		);
	}
	}//public static void drawImageCentered(Graphics gc, Image im,

	public static int drawAlignedText(Graphics gc, String text, String align,
	int X, int Y, int width, int margin, int rightMargin,
	int lineHeight, Font fnt, int maxLines
	) {
	int i, pos = 0, lineCount;
	String line;

	activeHighlight = -1;
	lineCount = countLines(text);
	if (-1 != maxLines && lineCount > maxLines) lineCount = maxLines;

	if (align.equals("left")) {
		for (i = 0; i < lineCount; i++) {
			line = getLine(text, pos);
			pos += line.length()+1;
			drawText(gc, line, X+margin, Y, fnt);
			Y += lineHeight;
		}
	}
	else if (align.equals("right")) {
		for (i = 0; i < lineCount; i++) {
			line = getLine(text, pos);
			pos += line.length()+1;
			drawText(gc, line, X+width-margin-stringWidth(line, fnt), Y, fnt);
			Y += lineHeight;
		}
	}
	else if (align.equals("center")) {
		for (i = 0; i < lineCount; i++) {
			line = getLine(text, pos);
			pos += line.length()+1;
			drawText(gc, line, X+(width-stringWidth(line, fnt))/2, Y, fnt);
			Y += lineHeight;
		}
	}
	else if (align.equals("justify")) {
		for (i = 0; i < lineCount-1; i++) {
			line = getLine(text, pos);
			pos += line.length()+1;
			String padded = new StringBuffer().append(line.trim()).append(" ").toString();
			Vector words = new Vector();
			String word = "";
			for (int k = 0; k < padded.length(); ) {
				for (; padded.charAt(k) != ' '; k++) {
					word = new StringBuffer().append(word).append(padded.charAt(k)).toString();
				}
				words.addElement(word);
				word = "";
				for (; k < padded.length() && padded.charAt(k) == ' '; k++);
			}
			int wordsWidth = 0;
			for (int k = 0; k < words.size(); k++) {
				wordsWidth += stringWidth((String)words.elementAt(k), fnt);
			}
			//free space is spread over the gaps between words
			int space = width - margin - rightMargin - wordsWidth;
			int gaps = words.size()-1;
			int wordX = X+margin;
			wordX += drawText(gc, (String)words.elementAt(0), wordX, Y, fnt);
			int k = 1;
			for (; gaps > 0; gaps--) {
				int step = space/gaps;
				wordX += step;
				wordX += drawText(gc, (String)words.elementAt(k), wordX, Y, fnt);
				space -= step;
				k++;
			}
			Y += lineHeight;
		}
		if (lineCount > 0) {
			drawText(gc, getLine(text, pos), X+margin, Y, fnt);
			Y += lineHeight;
		}
	}
	return Y;
	}//public static int drawAlignedText(Graphics gc, String text, String align, ...)

	public static int drawText(Graphics gc, String str, int X, int Y, Font fnt) {
	return drawTextRun(gc, str, X, Y, false, fnt);
	}//public static int drawText(Graphics gc, String str, int X, int Y, Font fnt)

	//draws text with embedded highlight and font commands, returns the drawn width
	private static int drawTextRun(Graphics gc, String str, int X, int Y,
	boolean force, Font fnt
	) {
	int fontHeight = fnt.getHeight();
	int startX = X;
	int clipY = gc.getClipY();
	int clipX = gc.getClipX();
	int clipWidth = gc.getClipWidth();
	int clipHeight = gc.getClipHeight();

	if ((Y >= clipY && Y < clipY+clipHeight && X >= clipX && X < clipX+clipWidth) || force) {
		int clipRight = clipX + clipWidth;
		int color = gc.getColor();
		int len = str.length();
		int pos = 0;
		int chunkWidth;
		boolean more;
		char c, cmd;
		String chunk;

		for (; pos < len && X <= clipRight; X += chunkWidth) {
			chunk = "";
			chunkWidth = 0;
			more = true;
			do {
				c = str.charAt(pos);
				if (c == '\u0007') {//command: length, code, argument
					if (chunk.equals("")) {
						cmd = str.charAt(pos+2);
						if (cmd == '\u0001') activeHighlight = altHighlightColor;
						else if (cmd == '\0') activeHighlight = highlightColor;
						else if (cmd == '\u0004') fnt = PageEngine.fonts[str.charAt(pos+3)];
						pos += str.charAt(pos+1);
					}
					else more = false;
				}
				else if (c == '\u0002') {//end of highlight
					if (chunk.equals("")) {
						activeHighlight = -1;
						pos++;
					}
					else more = false;
				}
				else {
					if (c >= 0x00C0 && c < 0x0100) c += 0x350;
					chunk = new StringBuffer().append(chunk).append(c).toString();
					pos++;
					chunkWidth = fnt.stringWidth(chunk);
				}
				if (pos == len) more = false;
			} while (more);

			if (-1 != activeHighlight && 0 != chunkWidth) {
				gc.setColor(activeHighlight);
				gc.fillRect(X, Y, chunkWidth+1, fontHeight);
				gc.setColor(color);
			}
			gc.setFont(fnt);
			gc.drawString(chunk, X, Y, Graphics.TOP | Graphics.LEFT);
		}
		gc.setClip(clipX, clipY, clipWidth, clipHeight);
		return X - startX;
	}
	return 0;
	}//private static int drawTextRun(Graphics gc, String str, ...)

	public static String buildQuery(Hashtable params, boolean bodyOnly) {
	Enumeration ekeys = params.keys();
	Enumeration evalues = params.elements();
	String[] pair = new String[2];
	String query = "";
	boolean first = true;

	if (!bodyOnly) {
		query = new StringBuffer().append((String)params.get("$url")).append("?").toString();
	}
	while (ekeys.hasMoreElements()) {
		boolean byName = false;
		String name = (String)ekeys.nextElement();
		String value = (String)evalues.nextElement();
		if (!name.equals("$url")) {
			int bracket;
			String compName;
			if ((bracket = name.indexOf("[")) != -1) {
				if (name.substring(bracket+1).startsWith("@")) {
					String arrayName = new StringBuffer().append(name.substring(0, bracket)).append("[]").toString();
					Hashtable found = findComponents(PageEngine.top_component,
						new StringBuffer().append("@").append(name.substring(0, bracket)).toString());
					if (found != null && found.size() != 0) {
						Enumeration fkeys = found.keys();
						Enumeration fvalues = found.elements();
						while (fkeys.hasMoreElements()) {
							String compKey = (String)fkeys.nextElement();
							UiComponent comp = (UiComponent)fvalues.nextElement();
							String selected;
							try {
								if (!comp.getBooleanAttribute("selected")) {
									continue;
								}
								selected = compKey.substring(bracket+1);
							}
							catch (Exception ex) {
								continue;
							}
							if (!first) {
								query = new StringBuffer().append(query).append("&").toString();
							}
							else {
								first = false;
							}
							query = new StringBuffer().append(query).append(arrayName).append("=").append(selected).toString();
						}
					}
					continue;
				}
				if (value.length() == 0) {
					continue;
				}
				char c = name.charAt(bracket+1);
				compName = value;
				if (c >= '0' && c <= '9') {
					name = new StringBuffer().append(name.substring(0, bracket)).append("[]").toString();
				}
				else {
					byName = true;
					name = value;
				}
			}
			else {
				compName = name;
			}
			UiComponent comp = null;
			try {
				comp = PageEngine.top_component.findChildByName(compName);
			}
			catch (Exception ex) {}
			if (comp != null) {
				if (value.startsWith("@")) {
					value = value.substring(1);
				}
				if (comp.klass.equals("checkbox")) {
					if (bracket != -1) {
						if (!comp.getBooleanAttribute("selected")) {
							continue;
						}
						if (byName) {
							value = "on";
						}
						else {
							value = compName;
						}
					}
					else {
						String checkedValue = comp.getStringAttributeOr("value", "");
						boolean selected = comp.getBooleanAttribute("selected");
						if (checkedValue.length() != 0) {
							if (selected) {
								value = checkedValue;
							}
						}
						else {
							value = selected ? "1" : "0";
						}
					}
				}
				else if (comp.klass.equals("combobox")) {
					int index;
					if ((index = comp.getIntAttribute("selected")) >= 0) {
						value = comp.getChildAt(index).getStringAttributeOr("v", "");
					}
					else {
						value = "";
					}
				}
				else {
					value = comp.getStringAttributeOr("text", "");
				}
			}
			if (name.equals("s") && PageEngine.sParamValue != null) {
				value = PageEngine.sParamValue;
			}
			if (bracket != -1 && comp == null) {
				continue;
			}
			if (!first) {
				query = new StringBuffer().append(query).append("&").toString();
			}
			else {
				first = false;
			}
			String encoded = escapeChars(PageEngine.fromDisplayCyrillic(value));
			if (PageEngine.plugin != null) {
				pair[0] = name;
				pair[1] = encoded;
				PageEngine.plugin.query(9, pair);
			}
			query = new StringBuffer().append(query).append(name).append("=").append(encoded).toString();
		}
	}
	return query;
	}//public static String buildQuery(Hashtable params, boolean bodyOnly)

	public static void parseQuery(String url, Hashtable params) {
	if (!url.startsWith("$")) {
		return;
	}
	String name = "";
	String value = "";
	int len = url.length();
	try {
		int pos = url.indexOf("?");
		if (pos == -1) pos = len;
		params.put("$url", url.substring(1, pos));
		boolean inName = true;
		pos++;
		while (true) {
			char c;
			if (pos < len) {
				c = url.charAt(pos);
			}
			else {
				c = '&';
			}
			if (c == '=') {
				inName = false;
			}
			else if (c == '&') {
				if (name.length() == 0) {
					if (pos >= len) {
						return;
					}
					inName = true;
				}
				else {
					params.put(name, value);
					if (pos >= len) {
						return;
					}
					value = "";
					name = "";
					inName = true;
				}
			}
			else if (inName) {
				name = new StringBuffer().append(name).append(c).toString();
			}
			else {
				value = new StringBuffer().append(value).append(c).toString();
			}
			pos++;
		}
	}
	catch (Exception ex) {}
	}//public static void parseQuery(String url, Hashtable params)

	private static Hashtable collectComponents(UiComponent parent, String prefix) {
	Vector comps = (Vector)parent.getAttribute("comps");
	if (null != comps) {
		for (int i = comps.size()-1; i >= 0; i--) {
			UiComponent child = (UiComponent)comps.elementAt(i);
			String name = child.getStringAttribute("name");
			if (null != name && name.startsWith(prefix)) {
				componentsByName.put(name, child);
			}
			collectComponents(child, prefix);
		}
	}
	return componentsByName;
	}//private static Hashtable collectComponents(UiComponent parent, String prefix)

	private static Hashtable findComponents(UiComponent parent, String prefix) {
	componentsByName.clear();
	return collectComponents(parent, prefix);
	}//private static Hashtable findComponents(UiComponent parent, String prefix)

	public static Hashtable componentsByName = new Hashtable();
	public static byte[] pollReply = null;

public static void openStores() {
try {
	RecordStore rs = RecordStore.openRecordStore("flag", true);
	byte[] infoblob, flagbuf;
	int countR = 0;
	if ((countR = rs.getNumRecords()) == 1) {
		infoblob = rs.getRecord(1);
		if (infoblob[0] == 0) { //index was not saved on last exit
			RecordStore.deleteRecordStore("cat");
			RecordStore.deleteRecordStore("files");
		}
		flagbuf = new byte[1];
		flagbuf[0] = 0;
		rs.setRecord(1, flagbuf, 0, 1);
	}
	else {
		infoblob = new byte[1];
		infoblob[0] = 0;
		rs.addRecord(infoblob, 0, 1);
	}

	rs.closeRecordStore();
}
catch (Exception ex) {
	ex.printStackTrace();
}
try {
	RecordStore rs = RecordStore.openRecordStore("cat", true);
	String entry, key, keyv;
	Integer value;
	int separ;
	byte[] data;
	int countR = rs.getNumRecords();
	if (countR == 1) {
		data = rs.getRecord(1);
		DataInputStream dataInput = new DataInputStream(
			new ByteArrayInputStream(data)
		);
		entry = key = keyv = null;
		try {
			while (true) {
				entry = dataInput.readUTF();
				separ = entry.indexOf("_");
				key = entry.substring(0, separ);
				keyv = entry.substring(separ+1);
				value = Integer.valueOf(keyv);
				recordIndex.put(key, value);
			}
		}
		catch (IOException eof) {
		}
	}
	rs.closeRecordStore();

	store = RecordStore.openRecordStore("files", true);
}
catch (Exception ex) {
	ex.printStackTrace();
}
}//public static void openStores()
	public static void persistIndex(boolean closeStore) {
	try {
		String key;
		Integer value;
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteBuffer);
		Enumeration ekeys = recordIndex.keys();
		while (ekeys.hasMoreElements()) {
			key = (String)ekeys.nextElement();
			value = (Integer)recordIndex.get(key);
			dataOut.writeUTF(new StringBuffer().
				append(key).append("_").append(value).
				toString());
		}
		RecordStore rs = RecordStore.openRecordStore("cat", true);
		int countR = rs.getNumRecords();
		byte[] data = byteBuffer.toByteArray();

		if (countR == 0) {
			rs.addRecord(data, 0, data.length);
		}
		else {
			rs.setRecord(1, data, 0, data.length);
		}
		rs.closeRecordStore();
		if (closeStore) store.closeRecordStore();
		dataOut.close();
		byteBuffer.close();

		rs = RecordStore.openRecordStore("flag", true);
		byte[] flagbuf = new byte[1];
		flagbuf[0] = 1;
		rs.setRecord(1, flagbuf, 0, 1);
		rs.closeRecordStore();
	}
	catch (Exception e) {
	}
	}

private static void closeQuietly(RecordStore rs) {
try {
	rs.closeRecordStore();
}
catch (Exception ex) {
}
}//private static void closeQuietly(RecordStore rs)

public static String readRecordString(String recordStoreName) {
RecordStore rs = null;
try {
	rs = RecordStore.openRecordStore(recordStoreName, true);
	if (0 == rs.getNumRecords()) {
		closeQuietly(rs);
		return null;
	}
}
catch (RecordStoreNotFoundException ex) {
	return null;
}
catch (RecordStoreException ex) {
	closeQuietly(rs);
	return null;
}
byte[] buf;
try {
	buf = rs.getRecord(1);
	String text = "";
	if (null != buf) {
		for (int i = 0; i < buf.length; i++) {
			text = new StringBuffer().
			append(text).append((char)(buf[i] & 0xff)).
			toString();
		}
	}
	closeQuietly(rs);
	return text;
}
catch (RecordStoreException ex) {
	closeQuietly(rs);
	return null;
}
}//public static String readRecordString(String recordStoreName)

public static void writeRecordString(String rsn, String strval) {
RecordStore rs = null;
try {
	rs = RecordStore.openRecordStore(rsn, true);
	byte[] bytes = strval.getBytes();
	if (0 == rs.getNumRecords()) rs.addRecord(bytes, 0, bytes.length);
	else rs.setRecord(1, bytes, 0, bytes.length);
	closeQuietly(rs);
}
catch (RecordStoreException ex) {
	closeQuietly(rs);
}
}//public static void writeRecordString(String rsn, String strval)

private static final int CACHE_SIZE = 300 * 1024;

private static void evictCache(int neededSpace) {
	int freed = 0;
	String key = null;
	Enumeration keys = recordIndex.keys();
	int id, size;
	while (keys.hasMoreElements()) {
		try {
		key = (String)keys.nextElement();
		id = ((Integer)recordIndex.get(key)).intValue();
		size = store.getRecordSize(id);
		freed += size;
		cachedBytes -= size;
		store.deleteRecord(id);
		recordIndex.remove(key);
		if (freed >= neededSpace) break;
		}
		catch (Exception ex) {
		}
	}
}//private static void evictCache(int neededSpace)

private static void evictPercent(int percent) {
int space = (cachedBytes * percent)/100;
evictCache(space);
}

	private static String cacheKey(String name) {
		int hash = computeCrc(name.getBytes());
		String key = null;
		if (hash < 0) {
			key = new StringBuffer().append("m").
			append(String.valueOf(-hash)).
			toString();
		}
		else {
			key = new StringBuffer().
				append("f").
				append(String.valueOf(hash)).
				toString();
		}
		if (name.startsWith("*xml")) {
			key = new StringBuffer().
			append(key).append("*xml").
			toString();
		}
		else if (name.endsWith("png")) {
			key = new StringBuffer().
			append(key).append("png").
			toString();
		}
		return key;
	}//private static String cacheKey(String name)

	public static byte[] loadFile(String name) {
	String key = cacheKey(name);
	if (!recordIndex.containsKey(key)) {
		return null;
	}
	byte []data = null;
	int id = ((Integer)recordIndex.get(key)).intValue();
	try {
		data = store.getRecord(id);
	}
	catch (Exception ex) {
	}
	return data;
	}//public static byte[] loadFile(String name)

	public static boolean saveFile(String name, byte[] data) {
	if (store == null) {
		try {
			store = RecordStore.openRecordStore("files", true);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	String key, newname = name;
	Integer value;
	int id, sizeav;

	if (name.indexOf("start")>= 0 &&
		name.indexOf("password")>= 0 &&
		name.indexOf("login")>= 0
	) {
		PageEngine.start_loaded = true;
		newname = "*xmlstart";
	}

	if (cachedBytes + data.length >= CACHE_SIZE) {
		evictPercent(50);
	}

	key = cacheKey(newname);
	try {
		if (!recordIndex.containsKey(key)) {
			if (store != null && data != null) {
				sizeav = store.getSizeAvailable();
				if (sizeav <= data.length) evictPercent(50);
				id = store.addRecord(data, 0, data.length);
				cachedBytes += data.length;
				value = new Integer(id);
				recordIndex.put(key, value);
			}
		}
		else {
			id = ((Integer)recordIndex.get(key)).intValue();
			cachedBytes -= store.getRecordSize(id);
			store.setRecord(id, data, 0, data.length);
			cachedBytes += data.length;
		}
		return true;
	}
	catch (RecordStoreFullException ex) {
		evictPercent(50);
		ex.printStackTrace();
		return false;
	}
	catch (Exception e) {
		return false;
	}
	}//public static boolean saveFile(String name, byte[] data)

	public static void removeByExtensions(String []exts) {
	Enumeration keys = RecordStoreCache.recordIndex.keys();
	String key;
	int i, id;
	while (keys.hasMoreElements()) {
		try {
			key = (String)keys.nextElement();
			for (i = 0; i < exts.length; i++) {
				if (key.endsWith(exts[i])) {
					id = ((Integer)recordIndex.get(key)).intValue();
					cachedBytes -= store.getRecordSize(id);
					store.deleteRecord(id);
					RecordStoreCache.recordIndex.remove(key);
					break;
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	}

	public static String getCookieSessionId() {
	return HttpFetcher.cookie == null ? null : HttpFetcher.cookie.substring(3, (HttpFetcher.cookie + ";").indexOf(';'));
	}
}//public final class RecordStoreCache
