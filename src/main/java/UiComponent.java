import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiComponent {
    public static Boolean trueValue = new Boolean(true);
    public static Boolean falseValue = new Boolean(false);
    // Class table: triples of (class name, parent class name, attribute triples of type, name, default value)
    public static Object[] schema;
    public static NamedImage defaultImage = new NamedImage(".", NamedImage.loadImage("res/.png"));
    public static Vector missingImageNames = new Vector();
    public static UiComponent[] savedTabFocus = {null, null};
    public String klass = null;
    public UiComponent parent = null;
    public Hashtable attributes = null;
    public static Hashtable optionTables;
    public static String currentOption;
    public static boolean splashBandEnabled;
    public static Hashtable parsedValues;
    public static String imageRequestUrl; // URL to request images from
    public static StringBuffer imageParams; // parameters for images grabber script
    public static int imageParamIndex; // index in parameters for images grabber script
    public static int childCounter;
    public static int tabCounter;
    public static Object lastChildResult;
    public static UiComponent lastFocusCandidate;

    static {
        Integer minusOne = new Integer(-1);
        Integer zero = new Integer(0);
        Integer one = new Integer(1);
        Integer two = new Integer(2);
        Integer four = new Integer(4);
        Integer white = new Integer(16777215);
        schema = new Object[]{"component", null,
                new Object[]{"bool", "stretch", falseValue, "str", "oname", null, "str", "name", null, "str", "text", null,
                "bool", "enabled", trueValue, "bool", "visible", trueValue, "str", "font", "plain", "int", "foreground", white,
                "int", "fcolor", new Integer(0), "int", "background", new Integer(0), "int", "fbgcolor", zero,
                "int", "fbordercolor", new Integer(16711680), "int", "bordercolor", zero, "str", "halign", "center",
                "str", "valign", "center", "str", "alignment", "left", "str", "left_soft",
                "\u00c2\u00fb\u00e1\u00f0\u00e0\u00f2\u00fc", "str", "right_soft", "\u00cd\u00e0\u00e7\u00e0\u00e4",
                "str", "extra", null, "int", "bg_sound_rep", zero, "str", PageEngine.SOUND_ATTRIBUTES[0], null,
                "str", PageEngine.SOUND_ATTRIBUTES[1], null, "str", PageEngine.SOUND_ATTRIBUTES[2], null,
                "bool", "iscache", falseValue, "bool", "focusable", trueValue, "bool", "firstfocus", falseValue,
                "int", "sx", new Integer(6), "int", "rx", four, "bool", "scrl", falseValue, "int", "scr_speed", zero,
                "str", "scr_type", "L", "int", "scr_x0pause", zero, "int", "scrl_id", minusOne, "str", "w", "",
                "str", "height", "", "str", "img_w", "", "str", "img_h", "", "str", "hint", null, "str", "action", null,
                "str", "action2", "back", "icon", "rsicon", null, "icon", "lsicon", null}, "bigtext", "component",
                new Object[]{"int", "alink", new Integer(16768256), "int", "link", new Integer(56831)}, "label",
                "component",
                new Object[]{"bool", "focusable", falseValue, "str", "init", null, "str", "desc", null, "int", "descrnum",
                minusOne, "icon", "icon", null, "int", "linecolor", null, "bool", "isbanner", falseValue, "str", "namelist",
                null, "int", "pause", minusOne}, "button", "label",
                new Object[]{"bool", "focusable", trueValue, "icon", "selicon", null, "wicon", "actImage", null, "wicon",
                "defImage", null, "bool", "stretch", trueValue, "int", "strnumb", minusOne, "bool", "hit", falseValue,
                "bool", "next", falseValue, "bool", "prev", falseValue, "icon", "gico", null, "str", "meth", "get",
                "int", "ix", zero, "bool", "scrl_desc", falseValue, "str", "index", null, "int", "icolor", zero},
                "checkbox", "component",
                new Object[]{"bool", "selected", falseValue, "str", "value", ""}, "combobox", "textfield",
                new Object[]{"icon", "icon", null, "int", "selected", minusOne}, "textfield", "component",
                new Object[]{"str", "title", null, "str", "label", "", "str", "label_pos", "left", "int", "xprc",
                zero, "int", "xlab", two, "int", "labelcolor", zero, "int", "flabelcolor", zero, "int",
                "background", new Integer(0), "int", "fbgcolor", zero, "int", "minlen", zero, "int", "maxlen",
                zero, "bool", "required", falseValue}, "passwordfield", "textfield", null, "numberfield", "textfield",
                null, "numericfield", "textfield", null, "numpassfield", "textfield", null, "textarea", "textfield",
                new Object[]{"int", "rows", one, "bool", "border", trueValue}, "tabbedpane", "component",
                new Object[]{"str", "placement", "top", "int", "selected", minusOne}, "tab", "component",
                new Object[]{"wicon", "actImage", null, "wicon", "defImage", null, "icon", "actIcon", null, "icon",
                "defIcon", null}, "panel", "component",
                new Object[]{"bool", "savefocus", falseValue, "bool", "drawscroll", falseValue, "int", "scr_bg",
                new Integer(8947848), "int", "scr_fg", new Integer(16763904), "int", "scr_w", new Integer(4), "icon",
                "icon", null, "wicon", "upImg", null, "wicon", "downImg", null, "bool", "border", falseValue, "bool",
                "scrollable", falseValue, "bool", "hscroll", falseValue, "bool", "vscroll", falseValue, "int", "columns",
                one, "bool", "folder", falseValue, "bool", "foldermin", trueValue, "int", "layout", new Integer(0)},
                "splash", "component",
                new Object[]{"icon", "icon", null, "bool", "fillgb", trueValue, "int", "spl_bg", new Integer(0), "int",
                "state", minusOne, "int", "bd_bg", new Integer(9342606), "int", "bd_fg", white, "int", "bd_mess",
                "\u00ce\u00f8\u00e8\u00e1\u00ea\u00e0 \u00e2 \u00e4\u00e0\u00ed\u00ed\u00fb\u00f5!", "int", "spl_fone",
                new Integer(4605510), "int", "progress_color", new Integer(16776960), "icon", "progress_img", null,
                "bool", "show_spl_back", trueValue, "icon", "splash", NamedImage.loadWithPrefix(null, "splash.png"),
                "icon", "nocon", NamedImage.loadWithPrefix(null, "noconnect.png"), "icon", "watch",
                NamedImage.loadWithPrefix(null, "watch.png"), "icon", "antena",
                NamedImage.loadWithPrefix(null, "antena.png"), "str", "\u00cf\u00ee\u00e2\u00f2\u00ee\u00f0\u00e8\u00f2\u00fc",
                "\u00cf\u00ee\u00e2\u00f2\u00ee\u00f0\u00e8\u00f2\u00fc", "str",
                "\u00cf\u00f0\u00e5\u00f0\u00e2\u00e0\u00f2\u00fc", "\u00cf\u00f0\u00e5\u00f0\u00e2\u00e0\u00f2\u00fc",
                "str", "\u00cd\u00e0\u00e7\u00e0\u00e4", "\u00cd\u00e0\u00e7\u00e0\u00e4", "str", "retry", "retry",
                "str", "break", "break", "str", "back", "back", "str", "uptext", "", "str", "downtext",
                "\u00c8\u00e4\u00e5\u00f2 \u00e7\u00e0\u00e3\u00f0\u00f3\u00e7\u00ea\u00e0", "bool", "showtext", trueValue,
                "str", "halign", "center", "str", "valign", "center", "int", "offsettop", minusOne, "int", "offsetright",
                minusOne}, "separator", "component", new Object[]{"int", "thick", one, "int", "height", one},
                "i", null,
                new Object[]{"str", "t", "", "str", "a", null, "str", "v", null, "icon", "icon", null, "bool",
                "chboxed", falseValue, "int", "selected", zero}, "bg", "component",
                new Object[]{"icon", "pix", null, "str", "mode", "00", "int", "color", white, "int", "color2",
                minusOne, "str", "grad", "v", "bool", "visible", falseValue}, "caption", "component",
                new Object[]{"str", "icon_loc", "left", "int", "icon_sx", four, "icon", "bgimage", null}, "window",
                "component",
                new Object[]{"bool", "visible", falseValue, "str", "x", "0", "str", "y", "0", "int", "xInt", zero, "int",
                "yInt", zero, "str", "dx", "0", "str", "dy", "0", "int", "ispace", four, "int", "frame",
                minusOne, "str", "origin", "TL"}, "menu", "window",
                new Object[]{"wicon", "selpix", null, "int", "selcolor", new Integer(13369344), "int", "selected",
                zero}, "companel", null,
                new Object[]{"bool", "stretch", trueValue, "int", "foreground", new Integer(16711680), "int", "background",
                white, "int", "tricolor1", new Integer(65280), "int", "tricolor2", new Integer(255), "int", "height",
                new Integer(12), "wicon", "bgimage", NamedImage.loadWithPrefix(null, "down.png"), "str", "font", "plain"},
                "fld", "component",
                new Object[]{"bool", "fld_eq", trueValue, "bool", "fld_centered", trueValue, "int", "fld_wgap", zero, "int",
                "fld_hgap", zero, "bool", "visible", trueValue, "bool", "focusable", trueValue}};
        optionTables = null;
        currentOption = null;
        splashBandEnabled = true;
        imageRequestUrl = null;
        imageParams = new StringBuffer();
        imageParamIndex = 0;
    }

    private UiComponent() {
    }

    public UiComponent(String newClass) {
        for (int i = schema.length - 3; i >= 0; i -= 3) {
            if (schema[i].equals(newClass)) {
                klass = newClass;
                break;
            }
        }
        if (null == klass) {
            throw new IllegalArgumentException(new StringBuffer().append("unknown klass:").append(newClass).toString());
        }
    }

    private static Object[] findSchema(String s) {
        for (int i = schema.length - 3; i >= 0; i -= 3) {
            if (schema[i].equals(s)) {
                return (Object[]) schema[i + 2];
            }
        }
        return null;
    }

    private static int parseSize(String s) {
        s = s.toLowerCase();
        if (s.startsWith("#")) {
            return Integer.parseInt(s.substring(1), 16);
        }
        if (s.startsWith("0x")) {
            return Integer.parseInt(s.substring(2), 16);
        }
        int i = s.indexOf("%");
        if (-1 != i) {
            int j = PageEngine.screen_width;
            if (s.endsWith("h")) {
                j = PageEngine.screen_height;
            }
            return (j * Integer.parseInt(s.substring(0, i))) / 100;
        } else {
            return Integer.parseInt(s);
        }
    }

    public final void setAttributeFromText(String name, String value) {
        String className = klass;
        do {
            Object[] attrs;
            if ((attrs = findSchema(className)) != null) {
                for (int i = attrs.length - 2; i >= 0; i -= 3) {
                    if (attrs[i].equals(name)) {
                        String type = (String) attrs[i - 1];
                        if ("bool".equals(type)) {
                            String lower = value.toLowerCase();
                            if ("true".equals(lower)) {
                                setAttribute(name, trueValue);
                                return;
                            }
                            if ("false".equals(lower)) {
                                setAttribute(name, falseValue);
                                return;
                            }
                        } else {
                            if ("int".equals(type)) {
                                setIntAttribute(name, parseSize(value));
                                return;
                            }
                            if ("str".equals(type) || "icon".equals(type) || "wicon".equals(type)) {
                                setAttribute(name, value);
                            }
                        }
                        return;
                    }
                }
            }
            className = getParentClass(className);
        } while (null != className);
    }

    public final void removeAttribute(String s) {
        if (null != attributes && attributes.containsKey(s)) {
            attributes.remove(s);
        }
    }

    public final void setAttribute(String s, Object obj) {
        if (null == attributes) {
            attributes = new Hashtable();
        }
        attributes.put(s, obj);
    }

    public final void setIntAttribute(String s, int i) {
        setAttribute(s, new Integer(i));
    }

    public final void setBooleanAttribute(String s, boolean flag) {
        setAttribute(s, new Boolean(flag));
    }

    public final Object getAttribute(String s) {
        if (null != attributes) {
            return attributes.get(s);
        } else {
            return null;
        }
    }

    private Object getAttributeOrDefault(String s) {
        Object obj = getAttribute(s);
        if (null == obj) {
            for (String className = klass; null != className && null == obj; className = getParentClass(className)) {
                Object[] attrs;
                if ((attrs = findSchema(className)) != null) {
                    for (int j = attrs.length - 2; j >= 0; j -= 3) {
                        if (attrs[j].equals(s)) {
                            return attrs[j + 1];
                        }
                    }
                }
            }
        }
        return obj;
    }

    private Font resolveFont() {
        String s = getStringAttribute("font");
        if ("plain".equals(s)) {
            return PageEngine.std_f;
        }
        if ("bold".equals(s)) {
            return PageEngine.bold_f;
        }
        return PageEngine.std_f;
    }

    private int getFontHeight() {
        return resolveFont().getHeight();
    }

    public final int getIntAttribute(String s) {
        Object obj;
        if ((obj = getAttributeOrDefault(s)) != null) {
            return ((Integer) obj).intValue();
        } else {
            return 0;
        }
    }

    public final int getIntAttributeOr(String s, int i) {
        try {
            Object obj = getAttribute(s);
            if (null == obj) {
                return i;
            } else {
                return ((Integer) obj).intValue();
            }
        } catch (Exception e) {
            return 0;
        }
    }

    private int resolveIntAttribute(String s, UiComponent owner) {
        try {
            Object obj = getAttribute(s);
            if (null == obj) {
                if (null != owner) {
                    return owner.getIntAttribute(s);
                } else {
                    return getIntAttribute(s);
                }
            }
            if (obj == null) {
                obj = getAttributeOrDefault(s);
            }
            return ((Integer) obj).intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    public final boolean getBooleanAttribute(String s) {
        try {
            return ((Boolean) getAttributeOrDefault(s)).booleanValue();
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean getBooleanAttributeOr(String s, boolean flag) {
        try {
            Object obj = getAttribute(s);
            if (null == obj) {
                return flag;
            } else {
                return ((Boolean) obj).booleanValue();
            }
        } catch (Exception e) {
            return false;
        }
    }

    public final String getStringAttribute(String s) {
        Object obj;
        if ((obj = getAttributeOrDefault(s)) != null && (obj instanceof String)) {
            return (String) obj;
        } else {
            return null;
        }
    }

    public final String getStringAttributeOr(String s, String fallback) {
        try {
            Object obj = getAttribute(s);
            if (null == obj) {
                return fallback;
            } else {
                return (String) obj;
            }
        } catch (ClassCastException e) {
            return null;
        }
    }

    public final String resolveStringAttribute(String s, UiComponent owner) {
        try {
            Object obj = getAttribute(s);
            if (null == obj) {
                if (null != owner) {
                    return owner.getStringAttribute(s);
                } else {
                    return getStringAttribute(s);
                }
            } else {
                return (String) obj;
            }
        } catch (ClassCastException e) {
            return null;
        }
    }

    private Image getImageAttribute(String s) {
        try {
            NamedImage entry = (NamedImage) getAttributeOrDefault(s);
            if (null == entry) {
                return null;
            }
            return entry.image;
        } catch (Throwable e) {
            return null;
        }
    }

    private NamedImage getImageEntry(String s) {
        try {
            return (NamedImage) getAttributeOrDefault(s);
        } catch (Exception e) {
            return null;
        }
    }

    private Image getImageAttributeOr(String s, Image fallback) {
        try {
            NamedImage entry = (NamedImage) getAttribute(s);
            if (null == entry) {
                return fallback;
            }
            return entry.image;
        } catch (Exception e) {
            return null;
        }
    }

    private Image resolveImageAttribute(String s, UiComponent owner) {
        try {
            NamedImage entry = (NamedImage) getAttribute(s);
            if (null == entry) {
                if (null != owner) {
                    return owner.getImageAttribute(s);
                } else {
                    return getImageAttribute(s);
                }
            }
            return entry.image;
        } catch (Exception e) {
            return null;
        }
    }

    public final Bounds getRectAttribute(String s) {
        return (Bounds) getAttribute(s);
    }

    private int getX() {
        Bounds bounds = getRectAttribute("bounds");
        if (null != bounds) {
            return bounds.x;
        }
        return 0;
    }

    private int getY() {
        Bounds bounds = getRectAttribute("bounds");
        if (null != bounds) {
            return bounds.y;
        }
        return 0;
    }

    private int getHeight() {
        Bounds bounds = getRectAttribute("bounds");
        if (null != bounds) {
            return bounds.height;
        }
        return 0;
    }

    private int getWidth() {
        Bounds bounds = getRectAttribute("bounds");
        if (null != bounds) {
            return bounds.width;
        }
        return 0;
    }

    private void setX(int x) {
        Bounds bounds = getRectAttribute("bounds");
        if (null != bounds) {
            bounds.x = x;
        }
    }

    private void setY(int y) {
        Bounds bounds = getRectAttribute("bounds");
        if (null != bounds) {
            bounds.y = y;
        }
    }

    public final int countChildrenOfClass(String s) {
        int count = 0;
        Vector vector = (Vector) getAttribute("comps");
        if (null != vector) {
            for (int j = vector.size() - 1; j >= 0; j--) {
                UiComponent child = (UiComponent) vector.elementAt(j);
                if (child.klass.equals(s)) {
                    count++;
                }
            }
        }
        return count;
    }

    public static String loadMarkupResource(String path) {
        String content = null;
        try {
            InputStream stream;
            if ((stream = App.instance.getClass().getResourceAsStream(path)) != null) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] oneByte = new byte[1];
                while (stream.read(oneByte, 0, 1) != -1) {
                    output.write(oneByte[0]);
                }
                stream.close();
                content = new String(output.toByteArray());
            }
        } catch (Exception e) {
        }
        parsedValues = new Hashtable();
        if (parseMarkupValues(content)) {
            return buildOptionTable();
        }
        return null;
    }

    private static boolean parseMarkupValues(String s) {
        new DelimitedTokenizer(s, " =\"\t\n\r\f?");
        boolean optionFound = false;
        while (DelimitedTokenizer.hasMoreTokens()) {
            String key;
            if (!(key = DelimitedTokenizer.nextToken()).equals("option")) {
                if (optionFound) {
                    String value = DelimitedTokenizer.nextToken();
                    parsedValues.put(new StringBuffer().append("#").append(key).toString(), value);
                    continue;
                }
                String value = DelimitedTokenizer.nextToken();
                parsedValues.put(key, value);
                continue;
            }
            String optionName = DelimitedTokenizer.nextToken();
            if (optionTables != null) {
                Enumeration enumeration = optionTables.keys();
                while (enumeration.hasMoreElements()) {
                    if (((String) enumeration.nextElement()).equals(optionName)) {
                        optionName = null;
                    }
                }
            }
            if (optionName == null) {
                break;
            }
            if (optionFound) {
                // a further option: the one read so far gets its own table first and leaves its keys
                String built = buildOptionTable();
                Object[] pairs = (Object[]) optionTables.get(built);
                for (int i = 0; i < pairs.length; i += 2) {
                    parsedValues.remove("#" + pairs[i]);
                }
            }
            parsedValues.put(new StringBuffer().append("#").append(key).toString(), optionName);
            optionFound = true;
        }
        return optionFound;
    }

    public static UiComponent parseMarkup(InputStream inputstream) throws IOException {
        savedTabFocus[0] = null;
        savedTabFocus[1] = null;
        Reader reader = new InputStreamReader(inputstream);
        PageEngine.closeAllWindows();
        parsedValues = new Hashtable();
        PageEngine.hasTabs = false;
        PageEngine.tabCount = 0;
        try {
            UiComponent container = null;
            UiComponent current = null;
            StringBuffer buffer = new StringBuffer();
            int read = reader.read();
            parseLoop:
            while (read != -1) {
                if (read == 60) { // '<'
                    if ((read = reader.read()) != 47) {
                        if (read == 33) { // '!'
                            skipDeclaration(reader);
                            continue;
                        }
                        if (read == 63) { // '?'
                            buffer.setLength(0);
                            for (boolean afterQuestion = false; (read = reader.read()) != 62 || !afterQuestion; afterQuestion = read == 63) {
                                if (read == -1) {
                                    throw new IllegalArgumentException("declaration not closed");
                                }
                                buffer.append((char) read);
                            }
                            String declaration = buffer.toString();
                            buffer.setLength(0);
                            int hiddenIndex = declaration.indexOf("hidden");
                            for (int i = 0; hiddenIndex != -1 && i < hiddenIndex; i++) {
                                char c;
                                if ((c = declaration.charAt(i)) != ' ' && c != '\t' && c != '\n' && c != '\r') {
                                    hiddenIndex = -1;
                                    break;
                                }
                            }
                            if (hiddenIndex != -1) {
                                parseMarkupValues(declaration.substring(hiddenIndex + ("hidden".length() + 1)));
                            }
                            continue;
                        }
                        buffer.setLength(0);
                        for (; ">/ \t\n\r".indexOf(read) == -1 && read != -1; read = reader.read()) {
                            buffer.append((char) read);
                        }
                        if (null != current) {
                            container = current;
                        }
                        try {
                            current = createChild(container, buffer.toString());
                        } catch (Exception e) {
                        }
                        buffer.setLength(0);
                        while (true) {
                            boolean hadSpace = false;
                            while (" \t\n\r".indexOf(read) != -1) {
                                read = reader.read();
                                hadSpace = true;
                            }
                            if (read == 62) {
                                read = reader.read();
                                continue parseLoop;
                            }
                            if (read == 47) {
                                if (reader.read() != 62) {
                                    throw new IllegalArgumentException("tag not closed");
                                }
                                if (null == current.parent) {
                                    reader.close();
                                    finishLoad(current);
                                    return current;
                                }
                                current = current.parent;
                                read = reader.read();
                                continue parseLoop;
                            }
                            if (!hadSpace) {
                                throw new IllegalArgumentException(new StringBuffer().append("illegal char:")
                                        .append((char) read).append(" with code = ").append(read).toString());
                            }
                            for (; "= \t\n\r".indexOf(read) == -1 && read != -1; read = reader.read()) {
                                buffer.append((char) read);
                            }
                            String attrName = buffer.toString();
                            buffer.setLength(0);
                            for (; " \t\n\r".indexOf(read) != -1; read = reader.read()) {
                            }
                            if (read != 61) {
                                throw new IllegalArgumentException(" have no = ");
                            }
                            int quote;
                            while (" \t\n\r".indexOf(quote = reader.read()) != -1) {
                            }
                            if (quote != 34 && quote != 39) {
                                throw new IllegalArgumentException("it's not /");
                            }
                            int ch;
                            valueLoop:
                            while (quote != (ch = reader.read()) && ch != -1) {
                                if (ch != 38) { // '&'
                                    buffer.append((char) ch);
                                    continue;
                                }
                                StringBuffer entity = new StringBuffer();
                                int entityEnd;
                                while (59 != (entityEnd = reader.read()) && 34 != entityEnd && 61 != entityEnd && -1 != entityEnd) {
                                    entity.append((char) entityEnd);
                                }
                                String entityName = entity.toString();
                                if ("begin".equals(entityName)) {
                                    // raw block up to "&end;", markup tags inside are stripped
                                    boolean inEntity = false;
                                    entity.setLength(0);
                                    buffer.setLength(0);
                                    while (true) {
                                        int raw;
                                        if ((raw = reader.read()) == -1) {
                                            throw new IllegalArgumentException("set \"&end;\" operand!");
                                        }
                                        if (!inEntity) {
                                            if (raw == 38) {
                                                inEntity = true;
                                                continue;
                                            }
                                            buffer.append((char) raw);
                                            continue;
                                        }
                                        if (raw == 59) {
                                            if ("end".equals(entity.toString())) {
                                                entity.setLength(0);
                                                boolean inTag = false;
                                                for (int i = 0; i < buffer.length(); i++) {
                                                    char c;
                                                    if ((c = buffer.charAt(i)) == '<') {
                                                        inTag = true;
                                                    }
                                                    if (c == '>') {
                                                        inTag = false;
                                                    }
                                                    if (!inTag && c != '>') {
                                                        entity.append(c);
                                                    }
                                                }
                                                buffer = entity;
                                                continue valueLoop;
                                            }
                                            inEntity = false;
                                            entity.setLength(0);
                                            continue;
                                        }
                                        entity.append((char) raw);
                                    }
                                }
                                if ("hellip".equals(entityName)) {
                                    continue;
                                }
                                if ("lt".equals(entityName)) {
                                    buffer.append('<');
                                    continue;
                                }
                                if ("gt".equals(entityName)) {
                                    buffer.append('>');
                                    continue;
                                }
                                if ("amp".equals(entityName)) {
                                    buffer.append('&');
                                    continue;
                                }
                                if ("nbsp".equals(entityName)) {
                                    continue;
                                }
                                if ("quot".equals(entityName) || "laquo".equals(entityName) || "raquo".equals(entityName)) {
                                    buffer.append('"');
                                    continue;
                                }
                                if ("apos".equals(entityName)) {
                                    buffer.append('\'');
                                    continue;
                                }
                                if ("br".equals(entityName)) {
                                    buffer.append('\n');
                                    continue;
                                }
                                if (entityName.startsWith("#")) {
                                    boolean hex = entityName.charAt(1) == 'x';
                                    buffer.append((char) Integer.parseInt(entityName.substring(hex ? 2 : 1), hex ? 16 : 10));
                                    continue;
                                }
                                if ((char) entityEnd != '"') {
                                    if ((char) entityEnd == '=') {
                                        buffer.append('&');
                                        buffer.append((Object) entity);
                                        buffer.append('=');
                                        continue;
                                    }
                                    throw new IllegalArgumentException(new StringBuffer().append("unknown entity ")
                                            .append(entityName).toString());
                                }
                                buffer.append('&');
                                buffer.append((Object) entity);
                                break;
                            }
                            try {
                                String value = buffer.toString();
                                if (attrName.equals("text") && current.klass.equals("textfield")) {
                                    value = PageEngine.toDisplayCyrillic(value);
                                }
                                current.setAttributeFromText(attrName, value);
                            } catch (Exception e) {
                            }
                            buffer.setLength(0);
                            read = reader.read();
                        }
                    }
                    // closing tag
                    buffer.setLength(0);
                    String closingClass = current.klass;
                    for (int i = 0; i < closingClass.length(); i++) {
                        if (reader.read() != closingClass.charAt(i)) {
                            throw new IllegalArgumentException(closingClass);
                        }
                    }
                    int after;
                    while (" \t\n\r".indexOf(after = reader.read()) != -1) {
                    }
                    if (after != 62) {
                        throw new IllegalArgumentException("tag not closed");
                    }
                    read = reader.read();
                    if (null == current.parent) {
                        reader.close();
                        finishLoad(current);
                        return current;
                    }
                    container = (current = current.parent).parent;
                } else {
                    if (" \t\n\r".indexOf(read) != -1) {
                        if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) != ' ') {
                            buffer.append(' ');
                        }
                    } else {
                        buffer.append((char) read);
                    }
                    read = reader.read();
                }
            }
            throw new IllegalArgumentException("illegal for cycle in parse");
        } finally {
            reader.close();
        }
    }

    private static void skipDeclaration(Reader reader) throws IOException {
        reader.read();
        int read;
        while ((read = reader.read()) != 62 && read != -1) {
            int next;
            if (read == 60 && ((next = reader.read()) == 33 || next == 63)) {
                skipDeclaration(reader);
            }
        }
    }

    public static void finishLoad(UiComponent root) {
        if (null != root && null != root.attributes) {
            Vector windows = (Vector) root.attributes.get("activeWind");
            if (null != windows) {
                windows.trimToSize();
            }
            Vector comps = (Vector) root.getAttribute("comps");
            if (null != comps) {
                comps.trimToSize();
            }
        }
        if (PageEngine.plugin != null) {
            PageEngine.plugin.onEvent(200, root);
        }
        applyOptionName(root);
        applyLoginCredentials();
        UiComponent sms;
        String init;
        if ((sms = root.findChildByName("sms")) != null && (init = sms.getStringAttributeOr("init", null)) != null) {
            PageEngine.engine.processAction(sms, init);
        }
    }

    private static void applyLoginCredentials() {
        if (parsedValues != null) {
            String login = (String) parsedValues.get("login");
            String password = (String) parsedValues.get("password");
            if (login != null) {
                RecordStoreCache.writeRecordString("login", login);
                PageEngine.login = login;
            }
            if (password != null) {
                RecordStoreCache.writeRecordString("password", password);
                PageEngine.password = password;
            }
            String currentPassword;
            if ((password == null || password.equals("")) && (currentPassword = (String) parsedValues.get("curpass")) != null) {
                PageEngine.password = currentPassword;
            }
        }
    }

    public static UiComponent createChild(UiComponent container, String s) {
        if (null == container) {
            return new UiComponent(s);
        } else {
            UiComponent child = new UiComponent(s);
            addChild(container, child, -1);
            return child;
        }
    }

    private static String getParentClass(String s) {
        for (int i = schema.length - 3; i >= 0; i -= 3) {
            if (schema[i].equals(s)) {
                return (String) schema[i + 1];
            }
        }
        return null;
    }

    public static String getRootClass(String s) {
        String s1 = s;
        String s2;
        do {
            s2 = s1;
            s1 = getParentClass(s1);
        } while (null != s1);
        return s2;
    }

    public static void addChild(UiComponent container, UiComponent child, int i) {
        String s = container.klass;
        String s1 = child.klass;
        if ("companel".equals(s1) || "splash".equals(s1)) {
            return;
        }
        if (container.attributes == null) {
            container.attributes = new Hashtable();
        }
        if ((!"bigtext".equals(s) && !"combobox".equals(s) && !"menu".equals(s) || !"i".equals(s1)) && (!"tabbedpane".equals(s) || !"tab".equals(s1)) && (!"panel".equals(s) && !"fld".equals(s) && !"tab".equals(s) || !"component".equals(getRootClass(s1))) && (!"panel".equals(s) || !"fld".equals(s1)) && !"menu".equals(s1) && !"window".equals(s1) && (!"menu".equals(s) && !"window".equals(s) || !"caption".equals(s1) && !"bg".equals(s1)) && !"caption".equals(s) && !"bg".equals(s1)) {
            System.out.println("HERE");
            throw new IllegalArgumentException(new StringBuffer().append(s1).append(" add ").append(s).toString());
        }
        if (("menu".equals(s1) || "window".equals(s1)) && null == (Vector) container.attributes.get("activeWind")) {
            container.attributes.put("activeWind", new Vector());
        }
        Vector vector;
        if (null == (vector = (Vector) container.getAttribute("comps"))) {
            vector = new Vector();
            container.attributes.put("comps", vector);
        }
        if (-1 != i) {
            vector.insertElementAt(child, i);
        } else {
            vector.addElement(child);
        }
        child.parent = container;
        if ("tab".equals(s1)) {
            PageEngine.hasTabs = true;
            PageEngine.tabCount++;
        }
    }

    public final void loadImages() {
        PageEngine.layoutBusy = true;
        Hashtable cache = new Hashtable();
        Vector requests = new Vector();
        Vector requestedNames = new Vector();
        for (int i = PageEngine.cached_images.size() - 1; i >= 0; i--) {
            NamedImage namedimage = (NamedImage) PageEngine.cached_images.elementAt(i);
            cache.put(namedimage.name, namedimage);
        }
        imageParams.setLength(0);
        imageParamIndex = 0;
        if (PageEngine.offline) {
            imageRequestUrl = new StringBuffer().append(PageEngine.default_url).append("mobilephoto.phtml").toString();
        } else {
            imageRequestUrl = new StringBuffer().append(PageEngine.work_url).append("get_img.php/").toString();
        }
        collectImages(requests, requestedNames, cache);
        if (!PageEngine.offline) {
            imageRequestUrl = new StringBuffer().append(imageRequestUrl).append("?sid=").append(getSessionId()).toString();
        }
        if (0 == requests.size()) {
            return;
        }
        NamedImage[] images = null;
        if (imageParams.length() != 0 && PageEngine.imageFetchEnabled) {
            images = fetchImages(imageRequestUrl, imageParams.toString(), requestedNames);
        }
        if (null != images) {
            int size = requests.size();
            // requests holds triples of (component, attribute key, image source)
            for (int k = 0; k < size; k += 3) {
                UiComponent component = (UiComponent) requests.elementAt(k);
                int index;
                if ((index = requestedNames.indexOf(requests.elementAt(k + 2))) != -1) {
                    NamedImage image = images[index];
                    if (component.klass.equals("label") && component.getBooleanAttributeOr("isbanner", false)) {
                        ((Vector) component.getAttribute("imagelist")).addElement(image);
                    } else if (image != null) {
                        component.setAttribute((String) requests.elementAt(k + 1), image);
                    }
                }
            }
            return;
        }
        System.out.println("LOAD RESOURCES ERROR");
    }

    private static String getSessionId() {
        if (PageEngine.sessionid != null && PageEngine.sessionid.length() != 0) {
            return PageEngine.sessionid;
        }
        if (parsedValues == null) {
            return null;
        }
        Object obj;
        if ((obj = parsedValues.get("sid")) == null) {
            return null;
        }
        return (String) obj;
    }

    private static NamedImage[] fetchImages(String url, String params, Vector names) {
        byte[] data = HttpFetcher.fetch(url, params);
        if (null != data && 0 != data.length) {
            int length = data.length;
            int count;
            NamedImage[] images = new NamedImage[count = names.size()];
            // the response starts with one 4-byte length per image, followed by the image bytes
            int offset = count * 4;
            if (length < 4 || length < offset) {
                return null;
            }
            for (int k = 0; k < count; k++) {
                int size = (data[k * 4] & 0xff) << 24 | (data[k * 4 + 1] & 0xff) << 16 | (data[k * 4 + 2] & 0xff) << 8
                        | data[k * 4 + 3] & 0xff;
                if (size < 0 || size > length - offset) {
                    return null;
                }
                if (0 != size) {
                    String name = (String) names.elementAt(k);
                    byte[] bytes = new byte[size];
                    System.arraycopy(data, offset, bytes, 0, size);
                    try {
                        images[k] = new NamedImage(name, Image.createImage(bytes, 0, size));
                    } catch (Exception e) {
                        images[k] = defaultImage;
                    }
                    if (!MambaService.loginStarted) {
                        RecordStoreCache.saveFile(name, bytes);
                    }
                    offset += size;
                } else {
                    String name = (String) names.elementAt(k);
                    if (!missingImageNames.contains(name)) {
                        missingImageNames.addElement(name);
                    }
                }
            }
            return images;
        }
        return null;
    }

    private void collectImages(Vector requests, Vector requestedNames, Hashtable cache) {
        collectChildImages(requests, requestedNames, cache);
        Vector comps = (Vector) getAttribute("comps");
        if (null != comps) {
            for (int i = comps.size() - 1; i >= 0; i--) {
                UiComponent child = (UiComponent) comps.elementAt(i);
                child.collectImages(requests, requestedNames, cache);
            }
        }
    }

    public final Object findChildIndex(UiComponent target, int i) {
        Vector vector;
        if (null != (vector = (Vector) getAttribute("comps"))) {
            for (int j = vector.size() - 1; j >= 0; j--) {
                UiComponent child = (UiComponent) vector.elementAt(j);
                childCounter++;
                if (i >= 0 && childCounter == i) {
                    return child;
                }
                if (child.klass.equals("tab") && i == -1) {
                    tabCounter++;
                }
                if (target == child) {
                    if (tabCounter == -1) {
                        tabCounter = 0;
                    }
                    return new Integer(tabCounter << 8 | childCounter);
                }
                lastChildResult = child.findChildIndex(target, i);
                if (lastChildResult != null) {
                    return lastChildResult;
                }
            }
        }
        return null;
    }

    private static Object[] collectAttributeValues(String className, String[] types, boolean inherit) {
        Vector vector = new Vector();
        String start = className;
        int i = types.length - 1;
        while (i >= 0) {
            String type = types[i];
            while (true) {
                Object[] attrs;
                if ((attrs = findSchema(className)) != null) {
                    for (int j = attrs.length - 3; j >= 0; j -= 3) {
                        if (attrs[j].equals(type)) {
                            vector.addElement(attrs[j + 1]);
                        }
                    }
                }
                className = getParentClass(className);
                if (!inherit || null == className) {
                    className = start;
                    i--;
                    break;
                }
            }
        }
        return RecordStoreCache.vectorToArray(vector);
    }

    private void collectChildImages(Vector requests, Vector requestedNames, Hashtable cache) {
        Vector bannerImages = null;
        boolean banner = getBooleanAttributeOr("isbanner", false);
        boolean cached = getBooleanAttributeOr("iscache", false);
        Object[] sources;
        if (klass.equals("label") && (banner || cached)) {
            String nameList = getStringAttribute("namelist");
            new DelimitedTokenizer(nameList, ";");
            sources = new String[DelimitedTokenizer.countTokens()];
            int i = 0;
            while (DelimitedTokenizer.hasMoreTokens()) {
                String token = DelimitedTokenizer.nextToken();
                sources[i] = token.trim();
                i++;
            }
            bannerImages = new Vector();
        } else {
            sources = collectAttributeValues(klass, new String[]{"icon", "wicon"}, true);
        }
        if (null == sources) {
            return;
        }
        for (int j = sources.length - 1; j >= 0; j--) {
            String source;
            String key;
            if (banner) {
                source = (String) sources[j];
                key = new StringBuffer().append("").append(j).toString();
            } else {
                key = (String) sources[j];
                if (cached) {
                    source = (String) sources[j];
                } else {
                    source = getStringAttribute(key);
                }
            }
            if (source != null && source.length() != 0) {
                NamedImage image = loadImage(source, cache);
                if (null != image) {
                    if (banner) {
                        bannerImages.addElement(image);
                    } else {
                        setAttribute(key, image);
                    }
                } else if ((!PageEngine.offline || source.startsWith("http:")) && !missingImageNames.contains(source) && source.indexOf("/.gif") == -1) {
                    requests.addElement(this);
                    requests.addElement(key);
                    requests.addElement(source);
                    if (!requestedNames.contains(source)) {
                        requestedNames.addElement(source);
                        if (PageEngine.offline) {
                            String format = "png";
                            int imageWidth;
                            int imageHeight;
                            if (PageEngine.screen_width > 132) {
                                imageWidth = 36;
                                imageHeight = 48;
                            } else {
                                imageWidth = 24;
                                imageHeight = 32;
                            }
                            try {
                                imageHeight = parseDimensionOf(getStringAttributeOr("img_h", ""), PageEngine.screen_height);
                            } catch (Exception e) {
                            }
                            try {
                                imageWidth = parseDimensionOf(getStringAttributeOr("img_w", ""), PageEngine.screen_width);
                            } catch (Exception e) {
                            }
                            if (imageParams.length() != 0) {
                                imageParams.append('&');
                            }
                            imageParams.append(new StringBuffer().append("img").append(imageParamIndex).toString());
                            imageParams.append('=');
                            imageParams.append(RecordStoreCache.escapeChars(source));
                            imageParams.append(new StringBuffer().append("&w").append(imageParamIndex).toString());
                            imageParams.append(new StringBuffer().append("=").append(imageWidth).toString());
                            imageParams.append(new StringBuffer().append("&h").append(imageParamIndex).toString());
                            imageParams.append(new StringBuffer().append("=").append(imageHeight).toString());
                            imageParams.append(new StringBuffer().append("&f").append(imageParamIndex).toString());
                            imageParams.append(new StringBuffer().append("=").append(format).toString());
                        } else {
                            imageParams.append(new StringBuffer().append("img").append(imageParamIndex).append("=").append(source).append("&").toString());
                        }
                        imageParamIndex++;
                    }
                }
            }
        }
        if (banner) {
            setAttribute("imagelist", bannerImages);
        }
    }

    private static NamedImage loadImage(String s, Hashtable cache) {
        if (null == s) {
            return null;
        }
        NamedImage namedimage = (NamedImage) cache.get(s);
        if (null == namedimage) {
            if (PageEngine.offline && s.startsWith("http:")) {
                return null;
            }
            namedimage = NamedImage.loadWithPrefix(null, s);
            if (null == namedimage) {
                namedimage = NamedImage.loadFromCache(s);
            }
        }
        if (null != namedimage) {
            cache.put(s, namedimage);
        }
        return namedimage;
    }

    public final UiComponent findChildByClass(String s) {
        Vector vector;
        if (null != (vector = (Vector) getAttribute("comps"))) {
            for (int i = vector.size() - 1; i >= 0; i--) {
                UiComponent child = (UiComponent) vector.elementAt(i);
                if (null != child && child.klass.equals(s)) {
                    return child;
                }
            }
        }
        return null;
    }

    public final UiComponent findChildByName(String s) {
        Vector vector;
        if (null != (vector = (Vector) getAttribute("comps"))) {
            for (int i = vector.size() - 1; i >= 0; i--) {
                UiComponent child = (UiComponent) vector.elementAt(i);
                if (null != child) {
                    if (s.equals(child.getAttribute("name"))) {
                        return child;
                    }
                    UiComponent found;
                    if ((found = child.findChildByName(s)) != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    public final UiComponent getChildAt(int i) {
        Vector vector;
        if (null != (vector = (Vector) getAttribute("comps")) && i < vector.size() && i >= 0) {
            return (UiComponent) vector.elementAt(i);
        } else {
            return null;
        }
    }

    private static int parseDimensionOf(String s, int i) {
        if (s.endsWith("%")) {
            return i * Integer.parseInt(s.substring(0, s.length() - 1)) / 100;
        } else {
            return Integer.parseInt(s);
        }
    }

    private int wrapText(int width, String key) {
        String text = getStringAttributeOr(key, "");
        int lines = 0;
        if (null != text && !text.equals("")) {
            Font font = resolveFont();
            if (klass.equals("button")) {
                if ("desc".equals(key)) {
                    font = PageEngine.std_f;
                } else if (null != getStringAttribute("desc")) {
                    font = PageEngine.bold_f;
                }
            }
            StringBuffer buffer = new StringBuffer();
            int lineStart = 0;
            int breakPos = 0;
            int lineWidth = 0;
            int length = text.length();
            for (int i = 0; i < length; i++) {
                char c;
                if ((c = text.charAt(i)) == '\u0007') {
                    // embedded control block: length at i+1, font switch marker at i+2
                    if (text.charAt(i + 2) == '\u0004') {
                        font = PageEngine.fonts[text.charAt(i + 3)];
                    }
                    i += text.charAt(i + 1) - 1;
                } else if (c != '\u0002') {
                    if (c == '\n') {
                        buffer.append(text.substring(lineStart, i + 1));
                        lineStart = i + 1;
                        lineWidth = 0;
                        lines++;
                    } else {
                        if (c >= '\u00c0' && c < '\u0100') {
                            c += 848;
                        }
                        if ((lineWidth += font.charWidth(c)) >= width) {
                            if (lineStart >= breakPos) {
                                breakPos = i;
                                if (lineWidth > width) {
                                    breakPos--;
                                }
                            }
                            buffer.append(text.substring(lineStart, breakPos));
                            buffer.append('\n');
                            for (i = breakPos; i < length && text.charAt(i) == ' '; i++) {
                            }
                            lineStart = i;
                            lineWidth = 0;
                            lines++;
                        }
                        if (i != lineStart && (c == ' ' && text.charAt(i - 1) != ' ' || c == ',' || c == ';'
                                || c == '.')) {
                            breakPos = i + 1;
                        }
                    }
                }
            }
            if (lineStart < length) {
                buffer.append(text.substring(lineStart, length));
                if (!text.endsWith("\n")) {
                    buffer.append(' ');
                }
                lines++;
            }
            setAttribute(key, buffer.toString());
            return lines;
        }
        return 0;
    }

    private int measureTextWidth() {
        String s = getStringAttribute("text");
        int lines = RecordStoreCache.countLines(s);
        int offset = 0;
        int max = 0;
        for (int l = 0; l < lines; l++) {
            String line = RecordStoreCache.getLine(s, offset);
            offset += line.length() + 1;
            int lineWidth;
            if ((lineWidth = RecordStoreCache.stringWidth(line, resolveFont())) > max) {
                max = lineWidth;
            }
        }
        return max;
    }

    private void buildActionText() {
        Vector vector = (Vector) getAttribute("comps");
        if (null != vector) {
            StringBuffer buffer = new StringBuffer(getStringAttributeOr("text", ""));
            Vector actions = new Vector();
            int count = 0;
            for (int k = 0; k < vector.size(); k++) {
                UiComponent item = (UiComponent) vector.elementAt(k);
                String itemText = item.getStringAttributeOr("t", "");
                String action = item.getStringAttributeOr("a", null);
                if (null != action) {
                    actions.addElement(action);
                    buffer.append('\u0007');
                    buffer.append('\u0004');
                    buffer.append('\0');
                    buffer.append((char) count);
                    count++;
                }
                buffer.append(itemText);
                if (null != action) {
                    buffer.append('\u0002');
                }
            }
            setAttribute("comps", new Vector());
            setAttribute("text", buffer.toString());
            if (0 != count) {
                setAttribute("actions", actions);
                setIntAttribute("maxaction", count);
                setIntAttribute("curractions", 0);
            }
        }
    }

    private int startScroll(String key, int x, int width) {
        String text = getStringAttribute(key);
        if (null != text) {
            if (null == PageEngine.scrollStates) {
                PageEngine.scrollStates = new Vector();
            }
            if (RecordStoreCache.stringWidth(text, resolveFont()) > width) {
                int[] state = new int[10];
                int speed;
                if ((speed = getIntAttribute("scrl_speed")) == 0) {
                    speed = 4;
                }
                state[0] = speed;
                removeAttribute("scrl_speed");
                String type;
                if ((type = getStringAttribute("scrl_type")) != null) {
                    type.toLowerCase();
                }
                int direction = 0;
                if (type == null || !type.equals("l")) {
                    direction = 1;
                }
                state[1] = direction;
                removeAttribute("scrl_type");
                state[2] = getIntAttribute("scrl_x0");
                removeAttribute("scrl_x0");
                state[3] = width;
                int now = (int) System.currentTimeMillis();
                state[4] = now;
                state[9] = now;
                state[5] = 0;
                state[6] = 0;
                state[8] = x;
                PageEngine.scrollStates.addElement(state);
                int id = PageEngine.scrollStates.size() - 1;
                setIntAttribute("scrl_id", id);
                return id;
            }
        }
        return -1;
    }

    public final Bounds computeLayout(int width, int height) {
        Font font = resolveFont();
        int fontHeight = getFontHeight();
        String text = getStringAttribute("text");
        int iconWidth = 0;
        int iconHeight = 0;
        int sx = getIntAttribute("sx");
        int rx = getIntAttribute("rx");
        String widthText = getStringAttributeOr("w", null);
        String heightText = getStringAttributeOr("height", null);
        int w = PageEngine.screen_width;
        int h = fontHeight;
        boolean autoWidth = null == widthText;
        boolean autoHeight = null == heightText;
        if (!autoWidth) {
            w = parseDimensionOf(widthText, PageEngine.screen_width);
        }
        if (!autoHeight) {
            h = parseDimensionOf(heightText, PageEngine.screen_height);
        }
        boolean scrolling;
        if (scrolling = getBooleanAttributeOr("scrl", false)) {
            h = fontHeight;
        }
        if (0 != width) {
            w = width;
        }
        if (0 != height) {
            h = height;
        }
        int lineCount = 0;
        if (null != text) {
            lineCount = 1;
        }
        Object[] iconNames = collectAttributeValues(klass, new String[]{"icon", "wicon"}, true);
        if (null != iconNames) {
            for (int j = iconNames.length - 1; j >= 0; j--) {
                Image image = getImageAttributeOr((String) iconNames[j], null);
                if (null != image) {
                    if (image.getWidth() > iconWidth) {
                        iconWidth = image.getWidth();
                    }
                    if (image.getHeight() > iconHeight) {
                        iconHeight = image.getHeight();
                    }
                }
            }
        }
        if ("fld".equals(klass)) {
            w = PageEngine.screen_width;
            if (parent.getBooleanAttribute("drawscroll")) {
                w -= getIntAttribute("scr_w");
            }
            h = getIntAttribute("fld_maxh");
            attributes.remove("fld_maxh");
        } else if (!"menu".equals(klass) && !"window".equals(klass)) {
            if ("label".equals(klass)) {
                if (getBooleanAttributeOr("isbanner", false)) {
                    Vector images;
                    for (int i = (images = (Vector) getAttribute("imagelist")).size() - 1; i >= 0; i--) {
                        Image image = ((NamedImage) images.elementAt(i)).image;
                        if (autoWidth && image.getWidth() > w) {
                            w = image.getWidth();
                        }
                        if (!scrolling && autoHeight && image.getHeight() > h) {
                            h = image.getHeight();
                        }
                    }
                    if (PageEngine.activatedCompos == null) {
                        PageEngine.activatedCompos = new Vector();
                    }
                    if (!PageEngine.activatedCompos.contains(this)) {
                        PageEngine.activatedCompos.addElement(this);
                        setIntAttribute("lastchange", (int) (System.currentTimeMillis() % 2147483647L));
                    }
                } else {
                    if (scrolling) {
                        startScroll("text", 3 + iconWidth, w - 6 - iconWidth);
                    } else {
                        if (autoHeight) {
                            wrapText(w - 6 - iconWidth, "text");
                            h = RecordStoreCache.countLines(getStringAttribute("text")) * fontHeight;
                        }
                        if (autoWidth) {
                            w = measureTextWidth();
                            if (0 != iconWidth) {
                                w += 6 + iconWidth;
                            }
                        }
                    }
                    if (h < iconHeight) {
                        h = iconHeight;
                    }
                }
            } else if ("bigtext".equals(klass)) {
                buildActionText();
                if (scrolling) {
                    startScroll("text", sx, w - sx - rx);
                } else {
                    wrapText(w - sx - rx, "text");
                    if (autoHeight) {
                        h = RecordStoreCache.countLines(getStringAttribute("text")) * fontHeight;
                    }
                }
            } else if ("button".equals(klass)) {
                Image icon = getImageAttributeOr("icon", null);
                int textX = 0;
                if (null != icon) {
                    textX = icon.getWidth() + 6;
                }
                int indent;
                if ((indent = getIntAttribute("ix")) > 0) {
                    textX += w * indent / 100;
                }
                String desc = getStringAttribute("desc");
                if (null != desc) {
                    font = PageEngine.bold_f;
                }
                int maxLines = getIntAttribute("strnumb");
                if (scrolling) {
                    startScroll("text", 3 + textX, w - 6 - textX);
                } else {
                    wrapText(w - textX, "text");
                    lineCount = RecordStoreCache.countLines(getStringAttribute("text"));
                    if (-1 != maxLines && lineCount > maxLines) {
                        lineCount = maxLines;
                    }
                    if (autoHeight) {
                        h = lineCount * font.getHeight();
                    }
                }
                if (null != desc) {
                    int descHeight = PageEngine.std_f.getHeight();
                    if (getBooleanAttribute("scrl_desc")) {
                        startScroll("desc", 3 + textX, w - 6 - textX);
                        if (autoHeight) {
                            h += descHeight;
                        }
                        lineCount++;
                    } else {
                        wrapText(w - textX, "desc");
                        int descLines = RecordStoreCache.countLines(getStringAttribute("desc"));
                        if (-1 == maxLines) {
                            int descLimit = getIntAttribute("descrnum");
                            if (-1 != descLimit && descLines > descLimit) {
                                descLines = descLimit;
                            }
                        } else if (maxLines - lineCount < descLines) {
                            descLines = maxLines - lineCount;
                        }
                        if (autoHeight) {
                            h += descLines * descHeight;
                        }
                        lineCount += descLines;
                    }
                }
                if (autoHeight) {
                    if (iconHeight > h) {
                        h = iconHeight;
                    } else {
                        h += 2;
                    }
                }
                setIntAttribute("nstring", lineCount);
            } else if ("tab".equals(klass)) {
                int tabCount = ((Vector) parent.getAttribute("comps")).size();
                if (autoWidth) {
                    w = PageEngine.screen_width / tabCount;
                }
                if (scrolling) {
                    startScroll("text", rx, w - rx - sx);
                }
                if (autoHeight) {
                    if (iconHeight > h) {
                        h = iconHeight;
                    }
                    Image activeIcon = getImageAttribute("actIcon");
                    Image inactiveIcon = getImageAttribute("defIcon");
                    int tallest = 0;
                    if (activeIcon != null || inactiveIcon != null) {
                        tallest = Math.max(activeIcon == null ? 0 : activeIcon.getHeight(), inactiveIcon == null ? 0 : inactiveIcon.getHeight());
                    }
                    if (tallest > 0 && tallest > h) {
                        h = tallest;
                    }
                }
            } else if ("tabbedpane".equals(klass)) {
                w = PageEngine.screen_width;
                h = PageEngine.screen_height;
            } else if ("checkbox".equals(klass)) {
                int textWidth = w - 10 - 4;
                if (scrolling) {
                    startScroll("text", 14, textWidth);
                } else {
                    wrapText(textWidth, "text");
                    if (autoHeight) {
                        h = RecordStoreCache.countLines(getStringAttribute("text")) * fontHeight;
                    }
                }
            } else if (!"combobox".equals(klass) && !"textfield".equals(klass) && !"passwordfield".equals(klass)
                    && !"numericfield".equals(klass) && !"numberfield".equals(klass) && !"numpassfield".equals(klass)) {
                if ("textarea".equals(klass)) {
                    h = 0;
                    if (null != getStringAttribute("label") && autoHeight) {
                        h = getFontHeight() + 4;
                    }
                    int rows = getIntAttribute("rows");
                    if (autoHeight) {
                        h += rows * getFontHeight();
                    }
                } else if ("panel".equals(klass)) {
                    h = 0;
                    Image icon = getImageAttribute("icon");
                    if (null != icon || null != text) {
                        int captionWidth = w;
                        if (null != icon) {
                            iconWidth = icon.getWidth();
                            captionWidth = captionWidth - iconWidth - 8 - 3;
                        }
                        if (scrolling) {
                            startScroll("text", iconWidth + 8 + 3, captionWidth);
                        } else if (autoHeight) {
                            if (null != text) {
                                wrapText(captionWidth, "text");
                                h = RecordStoreCache.countLines(getStringAttribute("text")) * fontHeight;
                            }
                            if (h < iconHeight) {
                                h = iconHeight;
                            }
                        }
                        setIntAttribute("hcaption", h);
                        PageEngine.captionHeight = h;
                    }
                    if (autoHeight && (!getBooleanAttribute("folder") || !getBooleanAttribute("foldermin"))) {
                        Vector comps = (Vector) getAttribute("comps");
                        int layout = getIntAttribute("layout");
                        if (null != comps && 0 == layout) {
                            for (int i = comps.size() - 1; i >= 0; i--) {
                                UiComponent child;
                                if ((child = (UiComponent) comps.elementAt(i)).getBooleanAttribute("visible")) {
                                    Bounds childBounds = child.getRectAttribute("bounds");
                                    h += childBounds.y + childBounds.height;
                                    break;
                                }
                            }
                        }
                    }
                } else if ("companel".equals(klass)) {
                    w = PageEngine.screen_width;
                    h = Math.max(getIntAttribute("height"), getFontHeight() + 6);
                    Image background;
                    if ((background = getImageAttribute("bgimage")) != null) {
                        h = Math.max(h, background.getHeight());
                    }
                    PageEngine.headerHeight = h;
                } else if ("separator".equals(klass)) {
                    w = PageEngine.screen_width;
                    h = getIntAttribute("height");
                }
            } else {
                if (autoHeight) {
                    h += 4;
                }
                String label = getStringAttribute("label");
                int fieldX = getIntAttribute("xlab");
                w -= fieldX;
                if (null != label) {
                    String position;
                    if (!(position = getStringAttributeOr("label_pos", "left")).equals("up") && !position.equals("down")) {
                        int labelWidth = RecordStoreCache.stringWidth(label, font);
                        int percent = getIntAttribute("xprc");
                        if (0 != percent) {
                            if (position.equals("left")) {
                                fieldX = w - (100 - percent) * w / 100 - 1;
                            }
                        } else if (position.equals("left")) {
                            fieldX += labelWidth + (labelWidth == 0 ? 0 : 2);
                        }
                    } else if (autoHeight) {
                        h *= 2;
                    }
                } else {
                    int percent = getIntAttribute("xprc");
                    if (0 != percent) {
                        fieldX = percent * w / 100;
                    }
                }
                if (0 != fieldX) {
                    setIntAttribute("xfield", fieldX);
                }
            }
        } else {
            UiComponent caption = findChildByClass("caption");
            int captionHeight = 0;
            if (null != caption) {
                Image icon = caption.getImageAttributeOr("icon", null);
                captionHeight = fontHeight + 2;
                if (null != icon) {
                    int withIcon = icon.getHeight() + 2;
                    if (captionHeight < withIcon) {
                        captionHeight = withIcon;
                    }
                }
                caption.setIntAttribute("height", captionHeight);
            }
            int rowHeight = fontHeight + 2;
            int maxTextWidth = 0;
            int rows = 0;
            int spacing = getIntAttribute("ispace");
            if (klass.equals("menu")) {
                int maxIconWidth = 0;
                Vector comps;
                for (int i = (comps = (Vector) getAttribute("comps")).size() - 1; i >= 0; i--) {
                    UiComponent item;
                    if ((item = (UiComponent) comps.elementAt(i)).klass.equals("i")) {
                        int textWidth = RecordStoreCache.stringWidth(PageEngine.toDisplayCyrillic(item.getStringAttribute("t")), font);
                        Image icon = item.getImageAttribute("icon");
                        if (null != icon) {
                            if (rowHeight < icon.getHeight()) {
                                rowHeight = icon.getHeight();
                            }
                            int iw = icon.getWidth();
                            if (maxIconWidth < iw) {
                                maxIconWidth = iw;
                            }
                        }
                        if (maxTextWidth < textWidth) {
                            maxTextWidth = textWidth;
                        }
                        rows++;
                    }
                }
                if (autoWidth) {
                    if (caption != null) {
                        int textWidth = RecordStoreCache.stringWidth(PageEngine.toDisplayCyrillic(caption.getStringAttribute("text")), font);
                        Image icon = caption.getImageAttribute("icon");
                        if (null != icon) {
                            if (rowHeight < icon.getHeight()) {
                                rowHeight = icon.getHeight();
                            }
                            int iw = icon.getWidth();
                            if (maxIconWidth < iw) {
                                maxIconWidth = iw;
                            }
                        }
                        if (maxTextWidth < textWidth) {
                            maxTextWidth = textWidth;
                        }
                    }
                    w = maxTextWidth + 4;
                    if (0 != maxIconWidth) {
                        w += maxIconWidth + 2;
                    }
                }
                setIntAttribute("wimax", maxIconWidth);
            } else {
                wrapText(w - 4, "text");
                rows = RecordStoreCache.countLines(getStringAttribute("text"));
            }
            if (autoHeight) {
                h = captionHeight + rows * (rowHeight + spacing);
            }
            setIntAttribute("nstring", rows);
            setIntAttribute("himax", rowHeight);
        }
        Object[] stretchNames = null;
        if (getBooleanAttribute("stretch")) {
            stretchNames = collectAttributeValues(klass, new String[]{"wicon"}, true);
        }
        if (null != stretchNames) {
            for (int i = stretchNames.length - 1; i >= 0; i--) {
                NamedImage entry = getImageEntry((String) stretchNames[i]);
                if (null != entry && !entry.loaded) {
                    PageEngine.addScaledImage(entry, w);
                }
            }
        }
        return new Bounds(0, 0, w, h);
    }

    public final void layoutChildren() {
        Vector vector = (Vector) getAttribute("comps");
        int x = 0;
        int y = 0;
        if ("fld".equals(klass) && null != vector) {
            int cellWidth = PageEngine.screen_width;
            if (parent.getBooleanAttribute("drawscroll")) {
                cellWidth -= getIntAttribute("scr_w");
            }
            boolean equalWidth = getBooleanAttribute("fld_eq");
            boolean centered = getBooleanAttribute("fld_centered");
            int wgap = getIntAttribute("fld_wgap");
            int hgap = getIntAttribute("fld_hgap");
            int size = vector.size();
            if (equalWidth) {
                cellWidth /= size;
            }
            Bounds[] cells = new Bounds[size];
            int maxHeight = 0;
            for (int j = 0; j < size; j++) {
                UiComponent child = (UiComponent) vector.elementAt(j);
                Bounds bounds = child.computeLayout(cellWidth, 0);
                cells[j] = bounds;
                if (bounds.height > maxHeight) {
                    maxHeight = bounds.height;
                }
            }
            int cellY = hgap;
            setIntAttribute("fld_maxh", maxHeight + 2 * hgap);
            for (int k = 0; k < size; k++) {
                UiComponent child = (UiComponent) vector.elementAt(k);
                Bounds bounds = cells[k];
                int cellX;
                if (equalWidth) {
                    int cellStart = k * cellWidth;
                    if (centered) {
                        cellX = cellStart + (cellWidth - bounds.width) / 2;
                        cellY = (maxHeight - bounds.height) / 2 + hgap;
                    } else {
                        cellX = cellStart + wgap;
                    }
                } else {
                    cellX = x + wgap;
                }
                bounds.x = cellX;
                bounds.y = cellY;
                child.setAttribute("bounds", bounds);
                x = cellX + bounds.width;
            }
            return;
        }
        if ("panel".equals(klass)) {
            boolean drawScroll = getBooleanAttribute("drawscroll");
            int childWidth = PageEngine.screen_width;
            if (null != parent && parent.klass.equals("panel")) {
                childWidth = parent.getWidth();
            }
            if (drawScroll) {
                childWidth -= getIntAttribute("scr_w");
            }
            int layout = getIntAttribute("layout");
            int size = null == vector ? 0 : vector.size();
            for (int k = 0; k < size; k++) {
                UiComponent child = (UiComponent) vector.elementAt(k);
                boolean visible = child.getBooleanAttribute("visible");
                if ("fld".equals(child.klass)) {
                    child.layoutChildren();
                }
                Bounds bounds = child.computeLayout(childWidth, 0);
                if (visible) {
                    bounds.x = 0;
                    bounds.y = y;
                }
                child.setAttribute("bounds", bounds);
                if (visible && 0 == layout) {
                    y += bounds.height;
                }
            }
            Bounds own = computeLayout(0, 0);
            int top = 0;
            if (null == parent) {
                top = getIntAttributeOr("hcaption", 0);
            } else if (parent.klass.equals("tab")) {
                top = parent.getHeight();
            }
            setAttribute("port", new Bounds(0, top, PageEngine.screen_width, PageEngine.screen_height - PageEngine.headerHeight - top));
            if (null != parent && parent.klass.equals("tab")) {
                top = 0;
            }
            setAttribute("bounds", new Bounds(0, 0, own.width, own.height - top));
            return;
        }
        if ("tabbedpane".equals(klass)) {
            for (int i = 0; i < vector.size(); i++) {
                UiComponent tab = (UiComponent) vector.elementAt(i);
                Bounds bounds = tab.computeLayout(0, 0);
                tab.setAttribute("bounds", new Bounds(x, 0, bounds.width, bounds.height));
                tab.layoutChildren();
                x += bounds.width;
            }
            return;
        }
        if ("tab".equals(klass)) {
            int top = getHeight();
            setAttribute("port", new Bounds(0, top, PageEngine.screen_width, PageEngine.screen_height - PageEngine.headerHeight - top));
            if (vector != null) {
                for (int i = 0; i < vector.size(); i++) {
                    UiComponent child = (UiComponent) vector.elementAt(i);
                    child.layoutChildren();
                }
            }
            return;
        }
        if ("companel".equals(klass)) {
            setAttribute("bounds", computeLayout(0, 0));
        }
    }

    public final void paint(Graphics g) {
        int textX = 0;
        int textY = 0;
        int width = getWidth();
        int height = getHeight();
        int lineHeight = PageEngine.f_height;
        UiComponent background = findChildByClass("bg");
        if (null != background) {
            Image pixmap = background.getImageAttribute("pix");
            if (null != pixmap) {
                int tileWidth = pixmap.getWidth();
                int tileHeight = pixmap.getHeight();
                int tileY = 0;
                String mode = background.getStringAttribute("mode");
                if ("tiled".equals(mode)) {
                    do {
                        int tileX = 0;
                        do {
                            g.drawImage(pixmap, tileX, tileY, 0);
                        } while ((tileX += tileWidth) < width);
                    } while ((tileY += tileHeight) < height);
                } else if ("sides".equals(mode)) {
                    do {
                        g.drawImage(pixmap, 0, tileY, 0);
                        g.drawImage(pixmap, width - tileWidth, tileY, 0);
                    } while ((tileY += tileHeight) < height);
                }
            } else {
                RecordStoreCache.drawGradient(g, background.getStringAttribute("grad").charAt(0) == 'v', background.getIntAttribute("color"), background.getIntAttribute("color2"), 0, 0, width, height);
            }
        }
        boolean focused = equals(PageEngine.focus_owner);
        boolean scrolling = getBooleanAttributeOr("scrl", false);
        String text = getStringAttribute("text");
        String alignment = getStringAttribute("alignment");
        int bgColor = resolveIntAttribute("background", parent);
        int fgColor = resolveIntAttribute("foreground", parent);
        int focusColor = resolveIntAttribute("fcolor", parent);
        Image icon = getImageAttribute("icon");
        Font font = resolveFont();
        g.setFont(font);
        if ("fld".equals(klass)) {
            Vector vector = (Vector) getAttribute("comps");
            if (null != vector) {
                for (int i = 0; i < vector.size(); i++) {
                    UiComponent child = (UiComponent) vector.elementAt(i);
                    int childX = child.getX();
                    int childY = child.getY();
                    g.translate(childX, childY);
                    child.paint(g);
                    child.paint(g);
                    g.translate(-childX, -childY);
                }
            }
            return;
        }
        if (!"menu".equals(klass) && !"window".equals(klass)) {
            if ("button".equals(klass)) {
                Image frame;
                if (!focused) {
                    frame = getImageAttribute("defImage");
                } else {
                    icon = getImageAttributeOr("selicon", icon);
                    frame = getImageAttribute("actImage");
                }
                if (null != frame) {
                    RecordStoreCache.drawTiledImage(g, frame, 0, 0, width, height, getBooleanAttribute("stretch"), true);
                } else if (null == background) {
                    g.setColor(bgColor);
                    g.fillRect(0, 0, width, height);
                }
                String index = getStringAttribute("index");
                g.setColor(getIntAttribute("icolor"));
                if (index != null) {
                    RecordStoreCache.drawText(g, index, 3, height - font.getHeight() >> 1, font);
                }
                g.setColor(focused ? focusColor : fgColor);
                int contentX = width * getIntAttribute("ix") / 100;
                if (null != icon) {
                    RecordStoreCache.drawImageCentered(g, icon, contentX + (icon.getWidth() >> 1), height >> 1);
                    contentX += icon.getWidth();
                }
                String desc = getStringAttribute("desc");
                boolean hit = getBooleanAttribute("hit");
                if (null != desc || hit) {
                    g.setFont(PageEngine.bold_f);
                }
                int lines = getIntAttribute("nstring");
                int textLines = RecordStoreCache.countLines(getStringAttribute("text"));
                int shownLines = 0;
                int lineY = height - font.getHeight() * lines >> 1;
                if (0 > lineY) {
                    lineY = 2;
                }
                if (!scrolling) {
                    if (textLines > lines) {
                        textLines = lines;
                    }
                    if (null != text) {
                        int lineX = contentX;
                        if (icon != null) {
                            lineX += 3;
                        }
                        lineY = RecordStoreCache.drawAlignedText(g, text, alignment, lineX, lineY, width, 0, 0, lineHeight, resolveFont(), textLines);
                    }
                    shownLines = textLines;
                }
                if (!getBooleanAttribute("scrl_desc")) {
                    if (null != desc) {
                        int descLines = RecordStoreCache.countLines(getStringAttribute("desc"));
                        if (shownLines < lines) {
                            if (shownLines + descLines > lines) {
                                descLines = lines - shownLines;
                            }
                            g.setFont(PageEngine.std_f);
                            RecordStoreCache.drawAlignedText(g, desc, alignment, contentX + 3, lineY, width, 0, 0, lineHeight, resolveFont(), descLines);
                        }
                    }
                    return;
                }
            } else {
                if ("bigtext".equals(klass)) {
                    g.setColor(bgColor);
                    g.fillRect(0, 0, width, height);
                    g.setColor(fgColor);
                    g.setFont(resolveFont());
                    RecordStoreCache.highlightColor = getIntAttribute("link");
                    RecordStoreCache.altHighlightColor = getIntAttribute("alink");
                    RecordStoreCache.drawAlignedText(g, text, alignment, 0, 0, width, getIntAttribute("sx"), getIntAttribute("rx"), lineHeight, resolveFont(), -1);
                    return;
                }
                if ("label".equals(klass)) {
                    if (getBooleanAttributeOr("isbanner", false)) {
                        int current = getIntAttribute("curr_id");
                        icon = ((NamedImage) ((Vector) getAttribute("imagelist")).elementAt(current)).image;
                    }
                    if (!parent.klass.equals("fld")) {
                        int parentWidth = parent.getRectAttribute("bounds").width;
                        if (alignment.equals("center")) {
                            textX = parentWidth - width >> 1;
                        } else if (alignment.equals("right")) {
                            textX = parentWidth - width;
                        }
                    } else {
                        textX = 0;
                    }
                    g.setColor(bgColor);
                    g.fillRect(textX, 0, width, height);
                    if (null != icon) {
                        int iconWidth = icon.getWidth();
                        if (null == text) {
                            RecordStoreCache.drawImageCentered(g, icon, textX + (width >> 1), 0 + (height >> 1));
                        } else {
                            textX += 3;
                            g.drawImage(icon, textX, 0, Graphics.TOP | Graphics.LEFT);
                            textX += iconWidth + 3;
                            width -= iconWidth + 6;
                            textY = height - font.getHeight() * RecordStoreCache.countLines(text) >> 1;
                            g.setColor(fgColor);
                            RecordStoreCache.drawAlignedText(g, text, alignment, textX, textY, width, 0, 0, lineHeight, resolveFont(), -1);
                        }
                    } else {
                        g.setColor(fgColor);
                        if (null != text) {
                            textY = height - font.getHeight() * RecordStoreCache.countLines(text) >> 1;
                            RecordStoreCache.drawAlignedText(g, text, alignment, textX, textY, width, 0, 0, lineHeight, resolveFont(), -1);
                        }
                    }
                    int borderColor = focused ? getIntAttribute("fbordercolor") : getIntAttributeOr("bordercolor", -1);
                    if (-1 != borderColor) {
                        g.setColor(borderColor);
                        g.drawRect(textX, textY, width - 1, height - 1);
                        return;
                    }
                } else {
                    if ("combobox".equals(klass) || "textfield".equals(klass) || "passwordfield".equals(klass)
                            || "numericfield".equals(klass) || "numberfield".equals(klass)
                            || "numpassfield".equals(klass)) {
                        int labelX = getIntAttribute("xlab");
                        int labelY = 0;
                        int fieldX = getIntAttribute("xfield");
                        int fieldY = 0;
                        int fieldWidth = width;
                        int fieldHeight = height;
                        g.setColor(bgColor);
                        g.fillRect(0, 0, width, height);
                        String label;
                        if ((label = getStringAttribute("label")) != null && !label.equals("")) {
                            String position;
                            if ((position = getStringAttributeOr("label_pos", "left")).equals("up")) {
                                fieldY = height >> 1;
                                fieldHeight = height >> 1;
                            } else if (position.equals("left")) {
                                fieldWidth = width - fieldX;
                                fieldX += 2;
                            } else if (position.equals("down")) {
                                labelY = height >> 1;
                                fieldHeight = height >> 1;
                            } else if (position.equals("right")) {
                                int labelWidth = RecordStoreCache.stringWidth(label, font);
                                labelX += width - labelWidth - 4;
                                fieldWidth = width - labelWidth - 4;
                            }
                            g.setColor(focused ? getIntAttribute("flabelcolor") : getIntAttribute("labelcolor"));
                            RecordStoreCache.drawText(g, label, labelX, labelY, resolveFont());
                        }
                        int fieldBackground = getIntAttribute("background");
                        g.setColor(focused ? getIntAttribute("fbgcolor") : fieldBackground);
                        g.fillRect(fieldX, fieldY, fieldWidth - 3, fieldHeight);
                        g.setColor(focused ? getIntAttribute("fbordercolor") : getIntAttribute("bordercolor"));
                        g.drawRect(fieldX, fieldY, fieldWidth - 3, fieldHeight - 1);
                        if (klass.equals("combobox")) {
                            int selected;
                            if ((selected = getIntAttribute("selected")) != -1) {
                                text = getChildAt(selected).getStringAttribute("t");
                            } else {
                                Vector vector = (Vector) getAttribute("comps");
                                if (null != vector) {
                                    int size = vector.size();
                                    for (int i = 0; i < size; i++) {
                                        UiComponent item = (UiComponent) vector.elementAt(i);
                                        if (item.getIntAttributeOr("selected", 0) == 1) {
                                            text = item.getStringAttribute("t");
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (text != null) {
                            g.setColor(focused ? focusColor : fgColor);
                            if ("passwordfield".equals(klass) || "numpassfield".equals(klass)) {
                                String masked = "";
                                for (int length = text.length(); length > 0; length--) {
                                    masked = new StringBuffer().append(masked).append("*").toString();
                                }
                                text = masked;
                            }
                            RecordStoreCache.drawText(g, text, fieldX + 2, fieldY + (fieldHeight - font.getHeight() >> 1), resolveFont());
                        }
                        return;
                    }
                    if ("panel".equals(klass)) {
                        Bounds port = getRectAttribute("port");
                        Bounds bounds;
                        int scrollY = (bounds = getRectAttribute("bounds")).y;
                        if (null == background) {
                            g.setColor(bgColor);
                            g.fillRect(0, port.y, port.width, port.height);
                        }
                        Vector vector = (Vector) getAttribute("comps");
                        if (null != vector) {
                            int size = vector.size();
                            int first;
                            for (first = 0; first < size; first++) {
                                UiComponent child;
                                if ((child = (UiComponent) vector.elementAt(first)).getBooleanAttribute("visible")) {
                                    Bounds childBounds = child.getRectAttribute("bounds");
                                    if (scrollY < childBounds.y + childBounds.height) {
                                        break;
                                    }
                                }
                            }
                            int last = size - 1;
                            int bottom;
                            if ((bottom = scrollY + port.height) > bounds.height) {
                                bottom = bounds.height;
                            }
                            UiComponent child;
                            for (; last >= 0 && (!(child = (UiComponent) vector.elementAt(last)).getBooleanAttribute("visible")
                                    || bottom <= child.getRectAttribute("bounds").y); last--) {
                            }
                            int offset = port.y - bounds.y;
                            for (int i = first; i <= last; i++) {
                                UiComponent visibleChild;
                                if ((visibleChild = (UiComponent) vector.elementAt(i)).getBooleanAttribute("visible")) {
                                    int childY = visibleChild.getRectAttribute("bounds").y + offset;
                                    g.translate(0, childY);
                                    visibleChild.paint(g);
                                    g.translate(0, -childY);
                                }
                            }
                        }
                        if (null == background && parent == null) {
                            int captionHeight = getIntAttribute("hcaption");
                            if (0 != captionHeight) {
                                g.setColor(bgColor);
                                g.fillRect(0, 0, width, captionHeight);
                                Image upImage = getImageAttribute("upImg");
                                if (null != upImage) {
                                    g.drawImage(upImage, 0, 0, 0);
                                }
                                int captionX = 3;
                                Image captionIcon = getImageAttribute("icon");
                                if (null != captionIcon) {
                                    g.drawImage(captionIcon, 3, 0, Graphics.TOP | Graphics.LEFT);
                                    captionX = 3 + (captionIcon.getWidth() + 6);
                                }
                                g.setColor(fgColor);
                                RecordStoreCache.drawAlignedText(g, text, alignment, captionX, (captionHeight - getIntAttributeOr("nstring", 1) * lineHeight) / 2, width, 0, 0, lineHeight, resolveFont(), -1);
                            }
                        }
                        if (getBooleanAttribute("drawscroll") && port.height < bounds.height) {
                            int barWidth = getIntAttribute("scr_w");
                            int barX = port.width - barWidth;
                            int barY = port.y;
                            int barHeight = port.height;
                            g.setColor(getIntAttribute("scr_bg"));
                            g.fillRect(barX, barY, barWidth, barHeight);
                            g.setColor(getIntAttribute("scr_fg"));
                            int thumb;
                            if ((thumb = barHeight * barHeight / bounds.height) < 10) {
                                thumb = 10;
                            }
                            g.fillRect(barX, barY + bounds.y * (barHeight - thumb) / (bounds.height - barHeight), barWidth, thumb);
                        }
                        return;
                    }
                    if ("checkbox".equals(klass)) {
                        g.setColor(bgColor);
                        g.fillRect(0, 0, width, height);
                        int box = 10 > getFontHeight() ? 10 : getFontHeight() - 4;
                        g.setColor(fgColor);
                        if (null != text) {
                            textY = height - font.getHeight() * RecordStoreCache.countLines(text) >> 1;
                            RecordStoreCache.drawAlignedText(g, text, alignment, 0 + box + 4, textY, width - box - 4, 0, 0, lineHeight, resolveFont(), -1);
                        }
                        boolean checked = getBooleanAttribute("selected");
                        int boxY = height - box >> 1;
                        g.drawRect(2, textY + boxY, box, box);
                        if (checked) {
                            g.drawLine(4, textY + boxY + 3, 0 + (box >> 1) + 1, textY + boxY + box);
                            g.drawLine(0 + (box >> 1) + 1, textY + boxY + box, 0 + box + 1, textY);
                        }
                        if (focused) {
                            g.setColor(getIntAttribute("fbordercolor"));
                            g.drawRect(0, textY, width - 1, height - 1);
                        }
                        return;
                    }
                    if ("separator".equals(klass)) {
                        g.setColor(bgColor);
                        int separatorHeight = getIntAttribute("height");
                        g.fillRect(0, 0, width, separatorHeight);
                        g.setColor(fgColor);
                        int thick = getIntAttribute("thick");
                        g.fillRect(0, separatorHeight - thick >> 1, width, thick);
                        return;
                    }
                    if ("companel".equals(klass)) {
                        g.setFont(font);
                        Bounds bounds;
                        if ((bounds = getRectAttribute("bounds")) == null) {
                            return;
                        }
                        int barHeight = bounds.height;
                        g.setColor(bgColor);
                        g.fillRect(0, PageEngine.screen_height - barHeight, PageEngine.screen_width, barHeight);
                        Image bgImage;
                        if ((bgImage = getImageAttribute("bgimage")) != null) {
                            RecordStoreCache.drawTiledImage(g, bgImage, 0, PageEngine.screen_height - barHeight, bgImage.getWidth(), barHeight, true, true);
                        }
                        g.setColor(fgColor);
                        UiComponent focusedComponent = PageEngine.focus_owner;
                        drawScrollArrows(g, focusedComponent, width, barHeight);
                        String leftSoft = null;
                        String rightSoft = null;
                        UiComponent leftOwner = null == focusedComponent ? null : focusedComponent.parent;
                        if (focusedComponent != null) {
                            for (leftSoft = focusedComponent.resolveStringAttribute("left_soft", leftOwner); leftSoft == null; leftSoft = leftOwner.getStringAttribute("left_soft")) {
                                leftOwner = leftOwner.parent;
                                if (null == leftOwner) {
                                    break;
                                }
                            }
                            UiComponent rightOwner = focusedComponent.parent;
                            for (rightSoft = focusedComponent.resolveStringAttribute("right_soft", rightOwner); rightSoft == null; rightSoft = rightOwner.getStringAttribute("right_soft")) {
                                rightOwner = rightOwner.parent;
                                if (null == rightOwner) {
                                    break;
                                }
                            }
                        }
                        int leftX = 3;
                        Image leftIcon;
                        if (focusedComponent != null && (leftIcon = focusedComponent.resolveImageAttribute("lsicon", focusedComponent.parent)) != null) {
                            int iconY = PageEngine.screen_height - (barHeight + leftIcon.getHeight() >> 1);
                            if (leftSoft.length() != 0) {
                                g.drawImage(leftIcon, 3, iconY, Graphics.TOP | Graphics.LEFT);
                            }
                            leftX = 3 + (3 + leftIcon.getWidth());
                        }
                        if (leftSoft != null) {
                            RecordStoreCache.drawText(g, leftSoft, leftX, PageEngine.screen_height - (barHeight + getFontHeight() >> 1), font);
                        }
                        int rightX = PageEngine.screen_width;
                        Image rightIcon;
                        if (focusedComponent != null && (rightIcon = focusedComponent.resolveImageAttribute("rsicon", focusedComponent.parent)) != null) {
                            rightX -= rightIcon.getWidth() + 3;
                            g.drawImage(rightIcon, rightX, PageEngine.screen_height - (barHeight + rightIcon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                        }
                        if (rightSoft != null) {
                            rightX -= 3;
                            RecordStoreCache.drawText(g, rightSoft, rightX - RecordStoreCache.stringWidth(rightSoft, font), PageEngine.screen_height - (barHeight + getFontHeight() >> 1), font);
                        }
                        if (PageEngine.offline && PageEngine.splash_screen.getIntAttribute("state") != 0) {
                            int lineY = PageEngine.screen_height - PageEngine.headerHeight;
                            g.setColor(16737290);
                            g.drawLine(0, lineY, PageEngine.screen_width, lineY);
                            g.drawLine(0, PageEngine.captionHeight, PageEngine.screen_width, PageEngine.captionHeight);
                        }
                        return;
                    }
                    if ("tabbedpane".equals(klass)) {
                        Vector vector;
                        if ((vector = (Vector) getAttribute("comps")) != null) {
                            UiComponent first = (UiComponent) vector.elementAt(0);
                            UiComponent selected = (UiComponent) ((Vector) first.parent.getAttribute("comps"))
                                    .elementAt(first.parent.getIntAttributeOr("selected", 0));
                            if (first.equals(selected)) {
                                for (int i = 0; i < vector.size(); i++) {
                                    UiComponent tab;
                                    if ((tab = (UiComponent) vector.elementAt(i)).getBooleanAttribute("visible")) {
                                        tab.paint(g);
                                    }
                                }
                            } else {
                                for (int i = vector.size() - 1; i >= 0; i--) {
                                    UiComponent tab;
                                    if ((tab = (UiComponent) vector.elementAt(i)).getBooleanAttribute("visible")) {
                                        tab.paint(g);
                                    }
                                }
                            }
                        }
                        return;
                    }
                    if ("tab".equals(klass)) {
                        Bounds bounds;
                        if ((bounds = getRectAttribute("bounds")) == null) {
                            return;
                        }
                        boolean selected;
                        Vector vector;
                        if ((selected = equals((UiComponent) ((Vector) parent.getAttribute("comps"))
                                .elementAt(parent.getIntAttributeOr("selected", 0)))) && (vector = (Vector) getAttribute("comps")) != null) {
                            for (int i = 0; i < vector.size(); i++) {
                                UiComponent child;
                                if ((child = (UiComponent) vector.elementAt(i)).getBooleanAttribute("visible")) {
                                    if (child.getRectAttribute("bounds") == null) {
                                        return;
                                    }
                                    child.paint(g);
                                }
                            }
                        }
                        Image frame;
                        if ((frame = selected ? getImageAttribute("actImage") : getImageAttribute("defImage")) != null) {
                            RecordStoreCache.drawTiledImage(g, frame, bounds.x, bounds.y, bounds.width, bounds.height, true, true);
                        } else {
                            g.setColor(bgColor);
                            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                        }
                        Image tabIcon;
                        if ((tabIcon = selected ? getImageAttribute("actIcon") : getImageAttribute("defIcon")) != null) {
                            g.drawImage(tabIcon, bounds.x + (bounds.width - tabIcon.getWidth() >> 1), bounds.y, Graphics.TOP | Graphics.LEFT);
                        }
                        if (text != null) {
                            g.setColor(fgColor);
                            RecordStoreCache.drawText(g, text, bounds.x + (bounds.width - RecordStoreCache.stringWidth(text, resolveFont()) >> 1), bounds.y + (bounds.height - getFontHeight() >> 1), resolveFont());
                        }
                        return;
                    }
                    if ("splash".equals(klass)) {
                        int barHeight = 8;
                        int cellWidth = 0;
                        Image progressImage;
                        if ((progressImage = getImageAttribute("progress_img")) != null && progressImage instanceof Image) {
                            barHeight = progressImage.getHeight() + 8;
                            cellWidth = progressImage.getWidth() / 10;
                        }
                        int state = getIntAttribute("state");
                        Image picture = null;
                        Object stateImage = null;
                        if (state == 0) {
                            if (getBooleanAttribute("fillgb")) {
                                g.setColor(getIntAttribute("spl_bg"));
                                g.fillRect(0, 0, PageEngine.screen_width, PageEngine.screen_height);
                            }
                            picture = getImageAttribute("splash");
                        } else if (state == 3) {
                            stateImage = getAttributeOrDefault("antena");
                        } else if (state == 1) {
                            stateImage = getAttributeOrDefault("nocon");
                        } else if (state == 2) {
                            stateImage = getAttributeOrDefault("watch");
                        }
                        if (stateImage instanceof NamedImage) {
                            picture = ((NamedImage) stateImage).image;
                        } else if (stateImage instanceof Image) {
                            picture = (Image) stateImage;
                        }
                        if (null != picture) {
                            if (splashBandEnabled && !MambaService.pageShown && state != 0) {
                                g.setColor(getIntAttribute("spl_fone"));
                                g.fillRect(0, PageEngine.screen_height - 60 >> 1, PageEngine.screen_width, 60);
                            }
                            int centerX = PageEngine.screen_width >> 1;
                            int centerY = PageEngine.screen_height >> 1;
                            if (state != 0) {
                                int offsetTop;
                                if ((offsetTop = getIntAttribute("offsettop")) >= 0) {
                                    centerY = offsetTop + (picture.getHeight() >> 1);
                                }
                                int offsetRight;
                                if ((offsetRight = getIntAttribute("offsetright")) >= 0) {
                                    centerX = PageEngine.screen_width - offsetRight - (picture.getWidth() >> 1);
                                }
                            }
                            RecordStoreCache.drawImageCentered(g, picture, centerX, centerY);
                            if (state == 0) {
                                wrapText(PageEngine.screen_width, "downtext");
                                String downText = getStringAttribute("downtext");
                                g.setColor(10526880);
                                g.setFont(PageEngine.std_f);
                                RecordStoreCache.drawAlignedText(g, downText, "center", 0, PageEngine.screen_height - barHeight - PageEngine.std_f.getHeight(), PageEngine.screen_width, 0, 15,
                                        PageEngine.screen_height - 15, PageEngine.std_f, RecordStoreCache.countLines(downText));
                                if (HttpFetcher.received <= 0) {
                                    if (getBooleanAttribute("showtext")) {
                                        wrapText(PageEngine.screen_width, "uptext");
                                        String upText = getStringAttribute("uptext");
                                        g.setColor(12632256);
                                        g.setFont(PageEngine.std_f);
                                        RecordStoreCache.drawAlignedText(g, upText, "center", 0, 0, PageEngine.screen_width, 0, 0, 15, PageEngine.std_f, RecordStoreCache.countLines(upText));
                                    }
                                } else {
                                    setBooleanAttribute("showtext", false);
                                }
                            }
                        }
                        int pictureHeight = 0;
                        if (picture != null) {
                            pictureHeight = picture.getHeight();
                        }
                        int barY;
                        if (MambaService.pageShown) {
                            barY = PageEngine.screen_height - PageEngine.headerHeight - 8;
                        } else {
                            barY = PageEngine.screen_height + Math.max(pictureHeight, 60) >> 1;
                        }
                        if (state == 4) {
                            g.setColor(getIntAttribute("bd_bg"));
                            int boxHeight = PageEngine.screen_height >> 2;
                            barY = PageEngine.screen_height - boxHeight >> 1;
                            g.fillRect(0, barY, PageEngine.screen_width, boxHeight);
                            g.setColor(0);
                            String message = getStringAttribute("bd_mess");
                            RecordStoreCache.drawText(g, message, PageEngine.screen_width - g.getFont().stringWidth(message) >> 1,
                                    PageEngine.screen_height - g.getFont().getHeight() >> 1, PageEngine.std_f);
                        }
                        if (state == 0) {
                            barY = PageEngine.screen_height - barHeight;
                        } else if (GroupChatPlugin.inChatScreen || MambaService.pageShown || LJournalMain.formShown) {
                            barY = PageEngine.screen_height - PageEngine.headerHeight - barHeight;
                        }
                        if ((state == 3 || state == 0 || state == 2) && HttpFetcher.contentLength > 0 && !PageEngine.debugFlag) {
                            int total = HttpFetcher.contentLength;
                            if (0 == total) {
                                total = 1;
                            }
                            if (progressImage == null) {
                                int done;
                                if ((done = PageEngine.screen_width * HttpFetcher.received / total) > PageEngine.screen_width) {
                                    done = PageEngine.screen_width;
                                }
                                if (done > 0) {
                                    g.setColor(bgColor);
                                    g.fillRect(0, barY, PageEngine.screen_width, barHeight);
                                }
                                if (PageEngine.offline) {
                                    if (PageEngine.caching_on) {
                                        g.setColor(16737290);
                                    } else {
                                        g.setColor(bgColor);
                                    }
                                } else {
                                    g.setColor(getIntAttribute("progress_color"));
                                }
                                g.fillRect(0, barY, done, barHeight);
                            } else {
                                // progress image holds 10 frames side by side; cells are drawn in groups of 10
                                int step = cellWidth + 3;
                                int trackWidth = PageEngine.screen_width - 18;
                                int done;
                                if ((done = trackWidth * HttpFetcher.received / total) > trackWidth) {
                                    done = trackWidth;
                                }
                                int slots = trackWidth / step;
                                int filled = done / step;
                                int cellX = (trackWidth - slots * step + 18) / 2 + 5 - 3;
                                int perGroup = 10;
                                int groups = filled / 10;
                                int remainder;
                                if ((remainder = filled % 10) > 0) {
                                    groups++;
                                }
                                if (groups != 0) {
                                    g.setColor(43425);
                                    g.drawRect(5, barY, PageEngine.screen_width - 10, 8 + progressImage.getHeight());
                                    g.setColor(getIntAttribute("background"));
                                    g.fillRect(6, barY + 1, PageEngine.screen_width - 10 - 2, 8 + progressImage.getHeight() - 2);
                                }
                                int cellY = barY + 4;
                                for (int group = 0; group < groups; group++) {
                                    if (group + 1 == groups && remainder > 0) {
                                        perGroup = remainder;
                                    }
                                    int x = cellX;
                                    for (int i = 0; i < perGroup; i++) {
                                        g.setClip(x, cellY, cellWidth, barHeight);
                                        g.drawImage(progressImage, x - cellWidth * i, cellY, Graphics.TOP | Graphics.LEFT);
                                        x += step;
                                    }
                                    cellX = x;
                                }
                                g.setClip(0, 0, PageEngine.screen_width, PageEngine.screen_height);
                            }
                        }
                        if (!PageEngine.offline) {
                            g.setColor(16776960);
                            return;
                        }
                        g.setColor(16737290);
                    } else if ("textarea".equals(klass)) {
                        int areaY = 0;
                        int areaHeight = height;
                        String label;
                        if ((label = getStringAttribute("label")) != null) {
                            g.setColor(focused ? getIntAttribute("flabelcolor") : getIntAttribute("labelcolor"));
                            RecordStoreCache.drawText(g, label, 0, 0, resolveFont());
                            areaY = 0 + (getFontHeight() + 2);
                            areaHeight -= getFontHeight() + 2;
                        }
                        int areaBackground = getIntAttribute("background");
                        g.setColor(focused ? getIntAttribute("fbgcolor") : areaBackground);
                        g.fillRect(0, areaY, width, areaHeight);
                        if (getBooleanAttribute("border")) {
                            g.setColor(focused ? getIntAttribute("fbordercolor") : getIntAttribute("bordercolor"));
                            g.drawRect(0, areaY, width - 1, areaHeight - 1);
                        }
                        if (text != null) {
                            g.setColor(focused ? focusColor : fgColor);
                            RecordStoreCache.drawAlignedText(g, text, alignment, 1, areaY, width - 2, 0, 0, lineHeight, resolveFont(), -1);
                        }
                    }
                }
            }
        } else {
            if (null == background) {
                g.setColor(bgColor);
                g.fillRect(0, 0, width, height);
            }
            UiComponent caption = findChildByClass("caption");
            int captionHeight = 0;
            if (null != caption) {
                captionHeight = caption.getIntAttribute("height");
                if (null == caption.getImageAttribute("bgimage")) {
                    g.setColor(caption.getIntAttribute("background"));
                    g.fillRect(0, 0, width, captionHeight);
                } else {
                    System.out.println("MUST DRAW BGIMAGE at CAPTION");
                }
                Image captionIcon = caption.getImageAttribute("icon");
                int captionIconWidth = 0;
                int iconOffset = caption.getIntAttribute("icon_sx");
                if (null != captionIcon) {
                    String location = caption.getStringAttribute("icon_loc");
                    captionIconWidth = captionIcon.getWidth();
                    int iconX = iconOffset;
                    if (location.equals("right")) {
                        iconX = width - iconOffset - captionIconWidth;
                    } else if (location.equals("center")) {
                        iconX = width - captionIconWidth >> 1;
                    }
                    RecordStoreCache.drawImageCentered(g, captionIcon, iconX + (captionIconWidth >> 1), captionHeight >> 1);
                }
                text = caption.getStringAttribute("text");
                if (null != text && !"".equals(text)) {
                    int captionX = 2 + captionIconWidth + iconOffset;
                    Font captionFont = caption.resolveFont();
                    int textWidth = RecordStoreCache.stringWidth(text, captionFont);
                    if (alignment.equals("left")) {
                        captionX = 2;
                    } else if (alignment.equals("right")) {
                        captionX = width - 2 - textWidth;
                    } else if ("center".equals(alignment)) {
                        captionX = width - textWidth >> 1;
                    }
                    g.setColor(caption.getIntAttribute("foreground"));
                    RecordStoreCache.drawText(g, text, captionX, captionHeight - captionFont.getHeight() >> 1, captionFont);
                }
            }
            int frameColor = getIntAttribute("frame");
            if (-1 != frameColor) {
                g.setColor(frameColor);
                g.drawRect(0, 0, width - 1, height - 1);
            }
            int spacing = getIntAttribute("ispace");
            int rows = getIntAttribute("nstring");
            int rowHeight = getIntAttribute("himax");
            int contentHeight = rows * (rowHeight + spacing);
            int step = rowHeight + spacing;
            int rowY = (height + captionHeight - contentHeight) / 2;
            if (!"menu".equals(klass)) {
                g.setColor(fgColor);
                RecordStoreCache.drawAlignedText(g, text, alignment, 0, rowY, width, 2, 2, step, font, -1);
                return;
            }
            int iconColumn = getIntAttribute("wimax");
            int selected = getIntAttribute("selected");
            int selectionY = rowY + selected * step;
            Image selectionImage = getImageAttributeOr("selpix", null);
            if (null != selectionImage) {
                RecordStoreCache.drawImageCentered(g, selectionImage, width >> 1, selectionY + (step >> 1));
            } else {
                g.setColor(getIntAttribute("selcolor"));
                g.fillRect(1, selectionY + 1, width - 2, step - 2);
            }
            Vector vector;
            int size = (vector = (Vector) getAttribute("comps")).size();
            selected++;
            int itemIndex = 0;
            for (int i = 0; i < size; i++) {
                UiComponent item;
                if ((item = (UiComponent) vector.elementAt(i)).klass.equals("i")) {
                    itemIndex++;
                    String itemText = item.getStringAttribute("t");
                    Image itemIcon = item.getImageAttribute("icon");
                    int itemX = 2;
                    if (null != itemIcon) {
                        RecordStoreCache.drawImageCentered(g, itemIcon, 2 + iconColumn / 2, rowY + rowHeight / 2);
                        itemX = 2 + (iconColumn + 2);
                    }
                    if (itemIndex == selected) {
                        g.setColor(focusColor);
                    } else {
                        g.setColor(fgColor);
                    }
                    if (null != itemText) {
                        RecordStoreCache.drawText(g, itemText, itemX, rowY, font);
                    }
                    rowY += step;
                }
            }
        }
    }

    private void drawScrollArrows(Graphics g, UiComponent component, int barWidth, int barHeight) {
        int savedColor = g.getColor();
        if (component == null) {
            return;
        }
        UiComponent panel;
        if (component.klass.equals("panel")) {
            panel = component;
        } else {
            panel = component.parent;
        }
        if (null == panel) {
            return;
        }
        Bounds port = panel.getRectAttribute("port");
        Bounds bounds = panel.getRectAttribute("bounds");
        if (port == null) {
            return;
        }
        int upColor = getIntAttribute("tricolor1");
        boolean canScrollUp = bounds.y > 0;
        boolean canScrollDown = bounds.y < bounds.height - port.height;
        int arrowHeight;
        int arrowWidth = arrowHeight = barHeight >> 2;
        int x = barWidth >> 1;
        if (canScrollUp && canScrollDown) {
            x -= arrowWidth;
        }
        int y = PageEngine.screen_height - (barHeight >> 1) - (arrowHeight >> 1);
        int shadowColor = 4210752;
        g.setColor(shadowColor);
        if (!PageEngine.offline) {
            x -= arrowWidth + 3;
            if (canScrollUp) {
                g.fillTriangle(x, y - 1, x, y + arrowHeight, x - arrowWidth / 2 - 1, y + arrowHeight / 2);
            }
        }
        g.setColor(upColor);
        if (canScrollUp) {
            if (PageEngine.offline) {
                x -= arrowWidth + 3;
                g.fillTriangle(x, y - 1, x, y + arrowHeight, x - arrowWidth / 2 - 1, y + arrowHeight / 2);
            }
            x += arrowWidth + 3;
            g.fillTriangle(x, y - 1, x - arrowWidth - 1, y + arrowHeight, x + arrowWidth + 1, y + arrowHeight);
        } else if (!PageEngine.offline) {
            x += arrowWidth + 3;
        }
        if (canScrollUp && canScrollDown) {
            x += arrowWidth * 2;
        }
        if (canScrollDown) {
            g.setColor(getIntAttribute("tricolor2"));
            g.fillTriangle(x, y + arrowHeight, x - arrowWidth, y, x + arrowWidth, y);
            if (PageEngine.offline) {
                x += arrowWidth + 3;
                g.fillTriangle(x, y - 1, x, y + arrowHeight, x + arrowWidth / 2 + 1, y + arrowHeight / 2);
            }
        }
        g.setColor(shadowColor);
        if (!PageEngine.offline) {
            int rightX = x + (arrowWidth + 3);
            if (canScrollDown) {
                g.fillTriangle(rightX, y - 1, rightX, y + arrowHeight, rightX + arrowWidth / 2 + 1, y + arrowHeight / 2);
            }
        }
        g.setColor(savedColor);
    }

    private boolean isFocusable() {
        if (-1 != "buttoncheckboxcomboboxtextfieldpasswordfieldnumpassfieldnumericfieldnumberfieldtextarealabelpanelbigtextsplashfld".indexOf(klass)) {
            if ("bigtext".equals(klass)) {
                if (null != getAttribute("actions")) {
                    return true;
                } else {
                    return false;
                }
            }
            if ("label".equals(klass) && getBooleanAttribute("isbanner")) {
                return true;
            } else {
                return getBooleanAttribute("focusable");
            }
        } else {
            return false;
        }
    }

    private void setBigTextAction(int index, char state) {
        if ("bigtext".equals(klass)) {
            char[] chars;
            int length = (chars = getStringAttributeOr("text", "").toCharArray()).length;
            int actionIndex = 0;
            for (int i = 0; i < length; i++) {
                char marker;
                if (chars[i] == '\u0007' && ((marker = chars[i + 2]) == '\u0001' || marker == '\0')) {
                    if (index == actionIndex) {
                        chars[i + 2] = state;
                        setAttribute("text", new String(chars));
                        if (state == '\u0001') {
                            setIntAttribute("curractions", index);
                        }
                        return;
                    }
                    i += chars[i + 1] - 1;
                    actionIndex++;
                }
            }
        }
    }

    public final UiComponent getActivePanel() {
        if ("tabbedpane".equals(klass)) {
            Vector vector = (Vector) getAttribute("comps");
            UiComponent tab;
            for (int i = getIntAttributeOr("selected", 0); !(tab = (UiComponent) vector.elementAt(i)).klass.equals("tab"); i++) {
            }
            return tab.findChildByClass("panel");
        } else if (klass.equals("panel")) {
            return this;
        } else {
            return null;
        }
    }

    public final UiComponent findFirstFocus() {
        PageEngine.focusPacked = 1;
        Vector vector = (Vector) getAttribute("comps");
        if (null == vector) {
            return this;
        }
        if (klass.equals("tabbedpane")) {
            vector = (Vector) getActivePanel().getAttribute("comps");
        }
        for (int j = vector.size() - 1; j >= 0; j--) {
            UiComponent child;
            if ((child = (UiComponent) vector.elementAt(j)).getBooleanAttribute("firstfocus")) {
                return child;
            }
        }
        int size = vector.size();
        for (int k = 0; k < size; k++) {
            UiComponent child;
            if ((child = (UiComponent) vector.elementAt(k)).isFocusable()) {
                if (child.klass.equals("bigtext") && null != child.getAttribute("actions")) {
                    child.setBigTextAction(0, '\u0001');
                }
                return child;
            }
        }
        return this;
    }

    private UiComponent findNeighbor(int direction) {
        if (null == parent) {
            return null;
        }
        Vector siblings = (Vector) parent.getAttribute("comps");
        if (parent.klass.equals("fld")) {
            int position = siblings.indexOf(this);
            if (0 == position && direction == 1 || siblings.size() - 1 == position && direction == 6) {
                return parent.findNeighbor(direction);
            }
        }
        int position = siblings.indexOf(this);
        if (0 == parent.getIntAttributeOr("layout", 0)) {
            if (direction == 1) {
                if (klass.equals("bigtext")) {
                    int current = getIntAttributeOr("curractions", 0);
                    if (0 != current) {
                        setBigTextAction(current, '\0');
                        setBigTextAction(current - 1, '\u0001');
                        return this;
                    }
                }
                for (int i = position - 1; i >= 0; i--) {
                    UiComponent candidate;
                    if ((candidate = (UiComponent) siblings.elementAt(i)).isFocusable()) {
                        if (candidate.klass.equals("fld")) {
                            Vector cells = (Vector) candidate.getAttribute("comps");
                            if (null != cells) {
                                return (UiComponent) cells.lastElement();
                            }
                        } else {
                            int own;
                            if (parent.klass.equals("fld") && (own = siblings.indexOf(this)) != 0) {
                                return (UiComponent) siblings.elementAt(own - 1);
                            }
                        }
                        if (!candidate.klass.equals("fld")) {
                            return candidate;
                        }
                    }
                }
            } else if (direction == 6) {
                if (klass.equals("bigtext")) {
                    int current = getIntAttributeOr("curractions", 0);
                    if (current != getIntAttributeOr("maxaction", 0) - 1) {
                        setBigTextAction(current, '\0');
                        setBigTextAction(current + 1, '\u0001');
                        return this;
                    }
                }
                for (int i = position + 1; i < siblings.size(); i++) {
                    UiComponent candidate;
                    if ((candidate = (UiComponent) siblings.elementAt(i)).isFocusable()) {
                        if (candidate.klass.equals("fld")) {
                            Vector cells = (Vector) candidate.getAttribute("comps");
                            if (null != cells) {
                                return (UiComponent) cells.elementAt(0);
                            }
                        } else {
                            int own;
                            if (parent.klass.equals("fld") && (own = siblings.indexOf(this)) != siblings.size() - 1) {
                                return (UiComponent) siblings.elementAt(own + 1);
                            }
                        }
                        if (!candidate.klass.equals("fld")) {
                            return candidate;
                        }
                    }
                }
            }
        }
        return null;
    }

    public final boolean isInViewport() {
        UiComponent container;
        if (klass.equals("panel")) {
            container = this;
        } else if (parent.klass.equals("fld")) {
            container = parent.parent;
        } else {
            container = parent;
        }
        if (container == null) {
            return true;
        }
        Bounds bounds = container.getRectAttribute("bounds");
        Bounds port = container.getRectAttribute("port");
        Bounds own = getRectAttribute("bounds");
        if (bounds != null) {
            if (own.y + own.height < bounds.y || own.y > bounds.y + port.height) {
                return false;
            }
            return true;
        }
        return true;
    }

    public final void scrollToEdge(boolean alignBottom) {
        if (null == parent) {
            return;
        }
        Bounds port = parent.getRectAttribute("port");
        Bounds bounds = parent.getRectAttribute("bounds");
        if (port != null) {
            Bounds own = getRectAttribute("bounds");
            if (alignBottom) {
                bounds.y = own.y + own.height - port.height;
            } else {
                bounds.y = own.y;
            }
            int maxScroll = bounds.height - port.height;
            if (bounds.y < 0) {
                bounds.y = 0;
                return;
            }
            if (bounds.y > maxScroll) {
                bounds.y = maxScroll;
            }
        }
    }

    private static UiComponent findFocusableAt(UiComponent container, Bounds bounds, boolean last) {
        UiComponent found = null;
        Vector vector = (Vector) container.attributes.get("comps");
        lastFocusCandidate = null;
        if (null != vector) {
            for (int i = vector.size() - 1; i >= 0; i--) {
                UiComponent child;
                if ((child = (UiComponent) vector.elementAt(i)).isFocusable() && child.getBooleanAttribute("visible")) {
                    lastFocusCandidate = child;
                    if (bounds.intersects(child.getRectAttribute("bounds"))) {
                        if (!last) {
                            return child;
                        }
                        found = child;
                    }
                }
            }
        }
        return found;
    }

    private void moveBigTextFocus(UiComponent target, boolean up) {
        if (klass.equals("bigtext")) {
            setBigTextAction(getIntAttributeOr("curractions", 0), '\0');
        }
        if (target.klass.equals("bigtext")) {
            int index = 0;
            int lastIndex = target.getIntAttribute("maxaction") - 1;
            if (!target.equals(this)) {
                if (up) {
                    index = lastIndex;
                }
            } else if (up) {
                index = 0;
            } else {
                index = lastIndex;
            }
            target.setBigTextAction(index, '\u0001');
        }
    }

    public final UiComponent moveFocus(int direction) {
        if (klass.equals("tabbedpane")) {
            return null;
        }
        UiComponent container;
        if (klass.equals("panel")) {
            container = this;
        } else if (parent.klass.equals("fld")) {
            container = parent.parent;
        } else {
            container = parent;
        }
        if (container == null) {
            return null;
        }
        int layout = container.getIntAttributeOr("layout", 0);
        int targetY = 0;
        int targetHeight = 0;
        UiComponent target = findNeighbor(direction);
        if (null != target) {
            Bounds targetBounds = null;
            try {
                if (container.klass.equals("fld")) {
                    targetBounds = container.getRectAttribute("bounds");
                } else {
                    targetBounds = target.getRectAttribute("bounds");
                }
            } catch (Exception e) {
            }
            if (targetBounds != null) {
                targetY = targetBounds.y;
                targetHeight = targetBounds.height;
            }
        }
        if (0 == layout) {
            Bounds port = container.getRectAttribute("port");
            Bounds bounds = container.getRectAttribute("bounds");
            int viewHeight = PageEngine.screen_height - PageEngine.headerHeight;
            if (null != port) {
                viewHeight = port.height;
            }
            int scrollY = bounds.y;
            int maxScroll = bounds.height - viewHeight;
            if (bounds.height <= viewHeight) {
                maxScroll = 0;
            }
            if (direction == 6) {
                if (null != target) {
                    if (!target.equals(this)) {
                        if (targetY >= scrollY && targetY + targetHeight < scrollY + viewHeight) {
                            moveBigTextFocus(target, false);
                        } else {
                            if (scrollY + viewHeight + 12 <= targetY) {
                                scrollY += 12;
                                bounds.y = scrollY;
                                return PageEngine.focus_owner;
                            }
                            moveBigTextFocus(target, false);
                            if (targetHeight > viewHeight) {
                                scrollY += 12;
                            } else {
                                scrollY = targetY + targetHeight - viewHeight;
                            }
                        }
                    }
                } else {
                    scrollY += 12;
                }
            } else if (direction == 1) {
                if (null != target) {
                    if (!target.equals(this)) {
                        if (targetY >= scrollY && targetY + targetHeight < scrollY + viewHeight) {
                            moveBigTextFocus(target, true);
                        } else {
                            if (scrollY - 12 >= targetY + targetHeight) {
                                scrollY -= 12;
                                if (0 > scrollY) {
                                    scrollY = 0;
                                }
                                bounds.y = scrollY;
                                return PageEngine.focus_owner;
                            }
                            moveBigTextFocus(target, true);
                            if (targetHeight <= viewHeight) {
                                scrollY = targetY;
                            } else {
                                scrollY -= 12;
                            }
                        }
                    }
                } else {
                    scrollY -= 12;
                }
            }
            if (scrollY < 0) {
                scrollY = 0;
            }
            if (scrollY > maxScroll) {
                scrollY = maxScroll;
            }
            if (null != bounds) {
                bounds.y = scrollY;
            }
            if ((!PageEngine.hasTabs || PageEngine.tabCount <= 1) && null != port && (direction == 2 || direction == 5)) {
                Bounds probe = new Bounds(0, 0, port.width, viewHeight);
                int probeY = 0;
                if (direction == 2) {
                    probeY = scrollY - viewHeight + 12;
                }
                if (direction == 5) {
                    probeY = scrollY + viewHeight - 12;
                }
                probe.y = probeY;
                target = findFocusableAt(container, probe, direction == 2);
                if (null != target) {
                    moveBigTextFocus(target, direction == 2);
                } else {
                    target = lastFocusCandidate;
                }
                if (probeY < 0) {
                    probeY = 0;
                }
                if (probeY > maxScroll) {
                    probeY = maxScroll;
                }
                bounds.y = probeY;
            }
        }
        if ((direction == 2 || direction == 5) && PageEngine.hasTabs && PageEngine.tabCount > 1) {
            UiComponent root;
            int previous;
            int selected = previous = (root = PageEngine.top_component).getIntAttributeOr("selected", 0);
            if (direction == 5) {
                if (previous != ((Vector) root.getAttribute("comps")).size() - 1) {
                    selected++;
                }
            } else if (direction == 2 && previous != 0) {
                selected--;
            }
            if (selected != previous) {
                root.setIntAttribute("selected", selected);
                UiComponent panel = root.getActivePanel();
                Bounds panelBounds = null;
                if (panel != null) {
                    if (savedTabFocus[selected] == null) {
                        savedTabFocus[previous] = PageEngine.focus_owner;
                        target = panel.findFirstFocus();
                    } else {
                        target = savedTabFocus[selected];
                        savedTabFocus[previous] = PageEngine.focus_owner;
                    }
                    panelBounds = panel.getRectAttribute("bounds");
                }
                if (null != panelBounds) {
                    panelBounds.y = 0;
                }
            }
            if (target != null) {
                target.scrollToEdge(true);
            }
        }
        return target;
    }

    private static void applyOptionName(UiComponent component) {
        buildOptionTable();
        if (null == optionTables) {
            return;
        }
        String name;
        if ((name = component.getStringAttributeOr("oname", currentOption)) != null) {
            setOption(name);
            return;
        }
        setOption("");
    }

    public static String buildOptionTable() {
        if (null == parsedValues) {
            return null;
        }
        String s = (String) parsedValues.get("#option");
        if (null != s) {
            if (optionTables == null) {
                optionTables = new Hashtable();
            }
            int i = 0;
            for (Enumeration enumeration = parsedValues.keys(); enumeration.hasMoreElements();) {
                String key;
                if ((key = (String) enumeration.nextElement()).startsWith("#") && -1 != key.indexOf(".")) {
                    i++;
                }
            }
            // pairs of ("class.attribute", value)
            Object[] pairs = new Object[i << 1];
            int j = 0;
            for (Enumeration enumeration = parsedValues.keys(); enumeration.hasMoreElements();) {
                String key;
                if ((key = (String) enumeration.nextElement()).startsWith("#") && -1 != key.indexOf(".")) {
                    pairs[j] = key.substring("#".length());
                    j++;
                    pairs[j] = parsedValues.get(key);
                    j++;
                }
            }
            optionTables.put(s, pairs);
        }
        return s;
    }

    public static void setOption(String option) {
        if (currentOption != null && option.equals(currentOption)) {
            return;
        }
        currentOption = option;
        Object[] defaults = (Object[]) optionTables.get("#def_opt");
        Object[] values = (Object[]) optionTables.get(option);
        // restore the schema defaults saved by the previously applied option
        if (null != defaults) {
            for (int i = defaults.length - 1; i >= 0; i -= 2) {
                String key = (String) defaults[i - 1];
                Object value;
                if ((value = defaults[i]) != null && value.equals("null")) {
                    value = null;
                }
                int dot = key.indexOf(".");
                String className = key.substring(0, dot);
                String attrName = key.substring(dot + 1);
                Object[] attrs = findSchema(className);
                if (null != attrs) {
                    for (int j = attrs.length - 2; j >= 0; j -= 3) {
                        if (attrs[j].equals(attrName)) {
                            String type = (String) attrs[j - 1];
                            if ("bool".equals(type)) {
                                if (!(value instanceof Boolean)) {
                                    if ("false".equals(value)) {
                                        attrs[j + 1] = falseValue;
                                        continue;
                                    }
                                    if ("true".equals((String) value)) {
                                        attrs[j + 1] = trueValue;
                                        continue;
                                    }
                                    if ("false".equals(value)) {
                                        attrs[j + 1] = falseValue;
                                    }
                                    continue;
                                }
                            } else if (!"int".equals(type) && !"str".equals(type) && !"icon".equals(type)
                                    && !"wicon".equals(type)) {
                                continue;
                            }
                            attrs[j + 1] = value;
                        }
                    }
                }
            }
        }
        optionTables.remove("#def_opt");
        if (values == null) {
            return;
        }
        Object[] previousValues = new Object[values.length];
        Vector pending = new Vector();
        for (int k = values.length - 1; k >= 0; k -= 2) {
            String key = (String) values[k - 1];
            String value = (String) values[k];
            int dot = key.indexOf(".");
            String className = key.substring(0, dot);
            String attrName = key.substring(dot + 1);
            Object[] attrs = findSchema(className);
            if (null != attrs) {
                for (int l = attrs.length - 2; l >= 0; l -= 3) {
                    if (attrs[l].equals(attrName)) {
                        Object old = attrs[l + 1];
                        String type = (String) attrs[l - 1];
                        if ("bool".equals(type)) {
                            String lower = value.toLowerCase();
                            if ("true".equals(lower)) {
                                attrs[l + 1] = trueValue;
                            } else if ("false".equals(lower)) {
                                attrs[l + 1] = falseValue;
                            }
                        } else if ("int".equals(type)) {
                            attrs[l + 1] = new Integer(parseSize(value));
                        } else if ("str".equals(type)) {
                            attrs[l + 1] = value;
                        } else if ("icon".equals(type) || "wicon".equals(type)) {
                            if (!value.equals("null")) {
                                pending.addElement(attrs);
                                pending.addElement(new Integer(l));
                                pending.addElement(value);
                            } else if (value.equals("null")) {
                                attrs[l + 1] = null;
                            }
                        }
                        previousValues[k - 1] = key;
                        previousValues[k] = old;
                        break;
                    }
                }
            }
        }
        if (0 != pending.size()) {
            Hashtable cache = new Hashtable();
            Vector missing = new Vector();
            for (int i = pending.size() - 3; i >= 0; i -= 3) {
                String name = (String) pending.elementAt(i + 2);
                if (null == loadImage(name, cache)) {
                    missing.addElement(name);
                }
            }
            if (missing.size() > 0) {
                String base;
                if (PageEngine.offline) {
                    base = new StringBuffer().append(PageEngine.work_url).append("mobilephoto.phtml").toString();
                } else {
                    base = new StringBuffer().append(PageEngine.work_url).append("get_img.php/").toString();
                }
                String url = new StringBuffer().append(base).append("?").toString();
                for (int i = 0; i < missing.size(); i++) {
                    url = new StringBuffer().append(url).append("img").append(i).append("=")
                            .append(missing.elementAt(i)).append("&").toString();
                }
                if (PageEngine.sessionid == null && parsedValues != null) {
                    String oldSessionId = PageEngine.sessionid;
                    PageEngine.sessionid = (String) parsedValues.get("sid");
                    if (PageEngine.sessionid == null && oldSessionId != null) {
                        PageEngine.sessionid = oldSessionId;
                    }
                }
                String fullUrl = new StringBuffer().append(url).append("sid=").append(PageEngine.sessionid).toString();
                System.out.println(new StringBuffer().append("ImgUrl=").append(url).toString());
                NamedImage[] images = null;
                if (PageEngine.imageFetchEnabled) {
                    images = fetchImages(fullUrl, null, missing);
                }
                if (null != images) {
                    for (int i = 0; i < missing.size(); i++) {
                        try {
                            cache.put(missing.elementAt(i), images[i]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            for (int i = pending.size() - 3; i >= 0; i -= 3) {
                ((Object[]) pending.elementAt(i))[((Integer) pending.elementAt(i + 1)).intValue() + 1] = cache.get(pending.elementAt(i + 2));
            }
        }
        optionTables.put("#def_opt", previousValues);
        currentOption = option;
    }

    public final void openWindow(String name, boolean toast) {
        UiComponent window = findChildByName(name);
        if (null != window) {
            int x = -1;
            int y = -1;
            int w = window.getWidth();
            int h = window.getHeight();
            String origin = window.getStringAttribute("origin");
            int xSign = 1;
            int ySign = 1;
            if (origin.equals("TR")) {
                xSign = -1;
            } else if (origin.equals("BR")) {
                ySign = -1;
                xSign = -1;
            } else if (origin.equals("BL")) {
                ySign = -1;
            } else if (origin.startsWith("F")) {
                Bounds focusBounds = PageEngine.focus_owner.getRectAttribute("bounds");
                Bounds bounds = getRectAttribute("bounds");
                Bounds port = getRectAttribute("port");
                int offset = 0;
                if (null != bounds) {
                    offset = bounds.y + port.y;
                }
                String corner = origin.substring(1);
                y = offset + focusBounds.height + focusBounds.y;
                if ("BL".equals(corner)) {
                    x = 0;
                } else if ("BR".equals(corner)) {
                    x = PageEngine.screen_width - w;
                }
            }
            Vector active = (Vector) attributes.get("activeWind");
            UiComponent previous = null;
            if (null != active && 0 != active.size()) {
                previous = (UiComponent) active.elementAt(active.size() - 1);
            }
            int dx = parseDimensionOf(window.getStringAttributeOr("dx", "0"), PageEngine.screen_width);
            if (0 != dx && null != previous) {
                x = previous.getX() + xSign * dx;
                xSign = 1;
            } else if (-1 == x) {
                String xText;
                if ((xText = window.getStringAttribute("x")).equals("center")) {
                    x = PageEngine.screen_width - w >> 1;
                } else {
                    x = parseDimensionOf(xText, PageEngine.screen_width);
                }
            }
            int dy = parseDimensionOf(window.getStringAttribute("dy"), PageEngine.screen_height);
            if (0 != dy && null != previous) {
                y = previous.getY() + ySign * dy;
                ySign = 1;
            } else if (-1 == y) {
                String yText;
                if ((yText = window.getStringAttribute("y")).equals("center")) {
                    y = PageEngine.screen_height - h >> 1;
                } else {
                    y = parseDimensionOf(yText, PageEngine.screen_height);
                }
            }
            if (xSign == -1) {
                x = PageEngine.screen_width - w - x;
            }
            if (ySign == -1) {
                y = PageEngine.softKeyBar.getY() - y - h;
            }
            window.setX(x);
            window.setY(y);
            active.addElement(window);
            if (toast) {
                PageEngine.popup_time = (int) System.currentTimeMillis();
            } else {
                PageEngine.windowOpen = true;
            }
            PageEngine.popup_timed = toast;
        }
    }
}
