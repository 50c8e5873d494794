/**
 * Single attribute on an XML node, split into namespace prefix, local name
 * and value.
 */
public final class XmlAttribute {

    public String prefix;
    public String localName;
    public String value;

    public XmlAttribute(String prefix, String localName, String value) {
        this.prefix = (prefix == null) ? "" : prefix;
        this.localName = localName;
        this.value = value;
    }

    /** Serialize in the {@code {prefix}localName="value"} form. */
    public final String toString() {

        StringBuffer sb = new StringBuffer();

        if (!this.prefix.equals("")) {
            sb.append("{").append(this.prefix).append("}").append(this.localName);
        } else {
            sb.append(this.localName);
        }

        sb.append("=\"").append(this.value).append("\"");

        return sb.toString();
    }
}
