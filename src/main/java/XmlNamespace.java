/**
 * Namespace slot of a tag event. XmlReader resolves no namespaces, so its tag events carry none.
 */
public class XmlNamespace {
}
