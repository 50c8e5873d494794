/*
 * Base parse event holding a type code and text, with lookup by name over a vector of nodes that
 * subclasses supply by overriding getNodes. The base getNodes throws, so findNode and size only
 * work on subclasses that override it.
 */
import java.util.Vector;

public class ParseEvent {
	public int cursor = -1;
	public int type;
	public String text;

	public ParseEvent(int type, String text) {
		this.type = type;
		this.text = text;
	}

	public final XmlAttribute findNode(String name) {
		return this.findNode("", name);
	}

	/**
	 * A null prefix matches any prefix, while the one-argument form passes "" and so only matches
	 * nodes whose prefix is "".
	 */
	public final XmlAttribute findNode(String prefix, String name) {
		Vector nodes = this.getNodes();
		int size = this.size();

		for (int i = 0; i < size; ++i) {
			XmlAttribute attr;
			if ((attr = (XmlAttribute) nodes.elementAt(i)).localName.equals(name) && (prefix == null || prefix.equals(attr.prefix))) {
				return attr;
			}
		}

		return null;
	}

	public final int size() {
		Vector nodes;
		// A subclass that returns null nodes counts as zero in size.
		return (nodes = this.getNodes()) == null ? 0 : nodes.size();
	}

	public Vector getNodes() {
		throw new RuntimeException("Method not supported for the given event type!");
	}

	public String getValue() {
		return null;
	}

	public String toString() {
		return "ParseEvent type=" + this.type + " text='" + this.text + "'";
	}
}
