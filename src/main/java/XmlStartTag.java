import java.util.Vector;

/**
 * Start-tag event; getValue gives the tag name and getNodes the attributes (XmlAttribute).
 */
public class XmlStartTag extends ParseEvent {
	public String prefix;
	public String tagName;
	public Vector attributes;

	public XmlStartTag(int type, String prefix, String tagName, Vector attributes) {
		super(type, null);
		this.prefix = (prefix == null) ? "" : prefix;
		this.tagName = tagName;
		this.attributes = attributes;
	}

	public Vector getNodes() {
		return attributes;
	}

	public final String getValue() {
		return tagName;
	}

	public String toString() {
		return "StartTag <" + tagName + "> " + attributes;
	}
}
