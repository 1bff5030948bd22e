/*
 * Maps namespace prefixes to URIs for XPath through javax.xml NamespaceContext, using prefix and
 * URI pairs added in order with addPrefixNS.
 */
package org.bralalor.api;

import java.util.Iterator;
import java.util.Vector;

import javax.xml.namespace.NamespaceContext;

public class XPathParser implements NamespaceContext {
	Vector<String[]> prefixNS = new Vector<String[]>();
	public void addPrefixNS(String prefix, String ns) {
		String[] sa = new String[2];
		sa[0] = prefix;
		sa[1] = ns;
		prefixNS.add(sa);
	}
	public String getNamespaceURI(String prefix) {
		for (int i=0; i<prefixNS.size(); i++) {
			// The first pair added for a prefix wins.
			if (prefix.equals(prefixNS.get(i)[0]))
				return prefixNS.get(i)[1];
		}
		// An unknown prefix gives the empty string, which NamespaceContext uses for no namespace.
		return "";
	}
	public String getPrefix(String nsUri) {
		for (int i=0; i<prefixNS.size(); i++) {
			if (nsUri.equals(prefixNS.get(i)[1])) {
				return prefixNS.get(i)[0];
			}
		}
		return null;
	}
	public Iterator getPrefixes(String namespaceURI) {
		return null;
	}

}
