/**
 * Static byte helpers of the ICQ client. OSCAR (FLAP, SNAC, TLV) is big-endian; the ICQ meta data
 * inside it is little-endian, so the helpers taking a boolean read or write big-endian when it is
 * true and little-endian when it is false. Text is kept as the program keeps it: cp1251 bytes held
 * one per char.
 */
public final class ByteUtils {

    /** The OSCAR password roasting table. */
    private static final byte[] ROAST = {(byte) 0xF3, 0x26, (byte) 0x81, (byte) 0xC4, 0x39, (byte) 0x86, (byte) 0xDB, (byte) 0x92,
            0x71, (byte) 0xA3, (byte) 0xB9, (byte) 0xE6, 0x53, 0x7A, (byte) 0x95, 0x7C};

    private static long requestId = 0L;

    // ---- writes ----

    public static void putByte(byte[] buf, int off, int value) {
        buf[off] = (byte) value;
    }

    public static void putShort(byte[] buf, int off, int value) {
        putWord(buf, off, value, true);
    }

    public static void putWord(byte[] buf, int off, int value, boolean bigEndian) {
        if (bigEndian) {
            buf[off] = (byte) (value >> 8);
            buf[off + 1] = (byte) value;
        } else {
            buf[off] = (byte) value;
            buf[off + 1] = (byte) (value >> 8);
        }
    }

    public static void putInt(byte[] buf, int off, long value) {
        putDword(buf, off, value, true);
    }

    public static void putDword(byte[] buf, int off, long value, boolean bigEndian) {
        for (int i = 0; i < 4; i++) {
            buf[off + (bigEndian ? 3 - i : i)] = (byte) (value >> (8 * i));
        }
    }

    // ---- reads ----

    public static int getByte(byte[] buf, int off) {
        return buf[off] & 0xFF;
    }

    public static int readUShortAt(byte[] buf, int off, boolean bigEndian) {
        if (bigEndian) {
            return (buf[off] & 0xFF) << 8 | buf[off + 1] & 0xFF;
        }
        return (buf[off + 1] & 0xFF) << 8 | buf[off] & 0xFF;
    }

    public static int readUShort(byte[] buf, int off) {
        return readUShortAt(buf, off, true);
    }

    public static long readDword(byte[] buf, int off, boolean bigEndian) {
        long value = 0L;
        for (int i = 0; i < 4; i++) {
            value |= (long) (buf[off + (bigEndian ? 3 - i : i)] & 0xFF) << (8 * i);
        }
        return value;
    }

    public static long readUInt(byte[] buf, int off) {
        return readDword(buf, off, true);
    }

    /** The value of the TLV (type16, length16, value) at {@code off}, or null when it overruns the buffer. */
    public static byte[] readBlock(byte[] buf, int off) {
        if (off + 4 > buf.length) {
            return null;
        }
        int len = readUShort(buf, off + 2);
        if (off + 4 + len > buf.length) {
            return null;
        }
        return sliceBytes(buf, off + 4, len);
    }

    public static byte[] sliceBytes(byte[] buf, int off, int len) {
        byte[] result = new byte[len];
        System.arraycopy(buf, off, result, 0, len);
        return result;
    }

    public static boolean regionEquals(byte[] a, int aOff, byte[] b, int bOff, int len) {
        if (aOff + len > a.length || bOff + len > b.length) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (a[aOff + i] != b[bOff + i]) {
                return false;
            }
        }
        return true;
    }

    public static byte[] trimNulls(byte[] buf) {
        int len = buf.length;
        while (len > 0 && buf[len - 1] == 0) {
            len--;
        }
        return sliceBytes(buf, 0, len);
    }

    // ---- text ----

    /** 8-bit string: one char per byte. */
    public static String readString(byte[] buf, int off, int len) {
        StringBuffer sb = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            sb.append((char) (buf[off + i] & 0xFF));
        }
        return sb.toString();
    }

    /** 8-bit string up to the first NUL. */
    public static String decodeString(byte[] buf) {
        return decodeString(buf, 0, buf.length, false);
    }

    public static String decodeString(byte[] buf, int off, int len) {
        return decodeString(buf, off, len, false);
    }

    /** One byte per char (the low 8 bits). */
    public static byte[] encodeString(String s) {
        byte[] result = new byte[s.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) s.charAt(i);
        }
        return result;
    }

    /** UTF-8 when {@code utf8}, else one byte per char; the text is taken in the cp1251 form. */
    public static byte[] encodeText(String s, boolean utf8) {
        if (!utf8) {
            return encodeString(s);
        }
        try {
            return toUnicode(s).getBytes("UTF-8");
        } catch (Exception e) {
            return encodeString(s);
        }
    }

    /** UTF-16BE of the text in the cp1251 form. */
    public static byte[] toWideBytes(String s) {
        String u = toUnicode(s);
        byte[] result = new byte[u.length() * 2];
        for (int i = 0; i < u.length(); i++) {
            putWord(result, i * 2, u.charAt(i), true);
        }
        return result;
    }

    /** Text of {@code len} bytes: UTF-8 when {@code utf8}, else one char per byte; ends at a NUL. */
    public static String decodeString(byte[] buf, int off, int len, boolean utf8) {
        int end = off;
        while (end < off + len && buf[end] != 0) {
            end++;
        }
        if (utf8) {
            try {
                return new String(buf, off, end - off, "UTF-8");
            } catch (Exception e) {
            }
        }
        return readString(buf, off, end - off);
    }

    public static String decodeString(byte[] buf, boolean utf8) {
        return decodeString(buf, 0, buf.length, utf8);
    }

    /** True when the range lies in the buffer and is UTF-8 (see {@link #isUtf8}). */
    public static boolean checkRange(byte[] buf, int off, int len) {
        return off >= 0 && off + len <= buf.length && isUtf8(buf, off, len);
    }

    /** True when the bytes are well-formed UTF-8 holding at least one multi-byte sequence. */
    public static boolean isUtf8(byte[] buf, int off, int len) {
        boolean multi = false;
        int i = off;
        while (i < off + len) {
            int c = buf[i] & 0xFF;
            int more;
            if (c < 0x80) {
                more = 0;
            } else if ((c & 0xE0) == 0xC0) {
                more = 1;
            } else if ((c & 0xF0) == 0xE0) {
                more = 2;
            } else if ((c & 0xF8) == 0xF0) {
                more = 3;
            } else {
                return false;
            }
            if (i + more >= off + len) {
                return false;
            }
            for (int k = 1; k <= more; k++) {
                if ((buf[i + k] & 0xC0) != 0x80) {
                    return false;
                }
            }
            multi |= more > 0;
            i += 1 + more;
        }
        return multi;
    }

    /** Drops NULs and turns CR LF into LF. */
    public static String normalizeText(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == 0 || c == '\r' && i + 1 < s.length() && s.charAt(i + 1) == '\n') {
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** Unicode text to the cp1251 form (Cyrillic letters as their cp1251 byte values). */
    public static String decodeCp1251(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x410 && c <= 0x44F) {
                c -= 848;
            } else if (c == 0x401) {
                c = 0xA8;
            } else if (c == 0x451) {
                c = 0xB8;
            } else if (c > 0xFF) {
                c = '?';
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** UTF-16BE bytes to the cp1251 form. */
    public static String decodeCp1251(byte[] buf) {
        StringBuffer sb = new StringBuffer(buf.length / 2);
        for (int i = 0; i + 1 < buf.length; i += 2) {
            sb.append((char) readUShortAt(buf, i, true));
        }
        return decodeCp1251(sb.toString());
    }

    private static String toUnicode(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0xC0 && c <= 0xFF) {
                c += 848;
            } else if (c == 0xA8) {
                c = 0x401;
            } else if (c == 0xB8) {
                c = 0x451;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** The OSCAR password roasting: each byte XORed with the roasting table. */
    public static byte[] roastPassword(byte[] password) {
        byte[] result = new byte[password.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (password[i] ^ ROAST[i % ROAST.length]);
        }
        return result;
    }

    public static String toHex(byte[] buf) {
        StringBuffer sb = new StringBuffer(buf.length * 3);
        for (int i = 0; i < buf.length; i++) {
            sb.append(Integer.toHexString((buf[i] & 0xFF) | 0x100).substring(1)).append(' ');
        }
        return sb.toString();
    }

    /** Builds the hex line of a packet for a debug log; the result is discarded like the other debug lines. */
    public static void dump(byte[] buf) {
        toHex(buf);
    }

    // ---- small helpers ----

    public static synchronized long nextRequestId() {
        return ++requestId;
    }

    public static int toWord(long value) {
        return (int) (value & 0xFFFF);
    }

    /** The gender code of the user info (1 female, 2 male; else unset). */
    public static String codeToText(int code) {
        if (code == 1) {
            return "\u00c6\u00e5\u00ed\u00f1\u00ea\u00e8\u00e9";
        }
        if (code == 2) {
            return "\u00cc\u00f3\u00e6\u00f1\u00ea\u00ee\u00e9";
        }
        return "";
    }

    /** The chat-log name of the own side, in Russian (cp1251) or English. */
    public static String selfLabel(boolean cyrillic) {
        return cyrillic ? "\u00df" : "Me";
    }

    /** The chat-log name of the other side with the message time (hh:mm). */
    public static String peerLabel(boolean cyrillic, java.util.Date time) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(time);
        int m = cal.get(java.util.Calendar.MINUTE);
        return (cyrillic ? "\u00d1\u00ee\u00e1\u00e5\u00f1\u00e5\u00e4\u00ed\u00e8\u00ea" : "Peer") + " "
                + cal.get(java.util.Calendar.HOUR_OF_DAY) + ":" + (m < 10 ? "0" : "") + m;
    }

    /** The contact constructor's item id -1 is not a state the roster can hold. */
    public static void checkState() {
        throw new IllegalStateException();
    }
}
