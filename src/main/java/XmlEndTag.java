/**
 * End-tag parse event holding namespace, prefix (null becomes empty) and tag name; getValue
 * returns the tag name, letting parseStanzas recognise the closing message tag.
 */
public class XmlEndTag extends ParseEvent {
 
    public XmlNamespace namespace;
    public String prefix;
    public String tagName;
    
    
    public XmlEndTag (int type, XmlNamespace ns, String prefix, String tagName) {
        super (type, null);
        this.namespace = ns;
        this.prefix = (prefix == null) ? "" : prefix;
        this.tagName = tagName;
    }
    
    /**
     * Gets the Value of this node
     * @return the tag name
     */
    public final String getValue() {
    	return tagName;
    }
    
    public String toString () {
        return "EndTag </" + tagName + ">";
    }
}
