// Stand-in for the maker's kSOAP2 fork (org.cityindex.ksoap2): only the members this app calls.
package org.cityindex.ksoap2.serialization;

import java.util.ArrayList;

/**
 * Holds the attributes of a parsed element. Serializable classes override the count and info
 * methods to report the attributes they write.
 */
public class AttributeContainer {

	private final ArrayList<AttributeInfo> attributes = new ArrayList<AttributeInfo>();

	public AttributeContainer() {
	}

	public int getAttributeCount() {
		return attributes.size();
	}

	/** Copies name, namespace and value of the attribute at index into info. */
	public void getAttributeInfo(int index, AttributeInfo info) {
		AttributeInfo stored = attributes.get(index);
		info.name = stored.name;
		info.namespace = stored.namespace;
		info.setValue(stored.getValue());
	}

	public void getAttribute(int index, AttributeInfo info) {
		getAttributeInfo(index, info);
	}

	/** The value of the first attribute with this name, or null if there is none. */
	public Object getAttribute(String name) {
		AttributeInfo info = find(name);
		return info == null ? null : info.getValue();
	}

	public boolean hasAttribute(String name) {
		return find(name) != null;
	}

	/** Adds the attribute, replacing one of the same name and namespace. */
	public void setAttribute(AttributeInfo info) {
		storeAttribute(info);
	}

	/** Used by the parser, so that classes overriding setAttribute still get their attributes. */
	final void storeAttribute(AttributeInfo info) {
		for (int i = 0; i < attributes.size(); i++) {
			AttributeInfo stored = attributes.get(i);
			if (stored.name.equals(info.name) && equal(stored.namespace, info.namespace)) {
				attributes.set(i, info);
				return;
			}
		}
		attributes.add(info);
	}

	private AttributeInfo find(String name) {
		for (AttributeInfo info : attributes) {
			if (info.name.equals(name)) {
				return info;
			}
		}
		return null;
	}

	/** Namespaces compare with null and "" both meaning no namespace. */
	private static boolean equal(String a, String b) {
		return (a == null ? "" : a).equals(b == null ? "" : b);
	}
}
