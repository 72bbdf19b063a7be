// Stand-in for the maker's kSOAP2 fork (org.cityindex.ksoap2): only the members this app calls.
package org.cityindex.ksoap2.serialization;

/**
 * A text-only element as parsed: namespace, name, attributes and its text.
 */
public class SoapPrimitive extends AttributeContainer {

	/** A property value that makes the writer leave the element out. */
	public static final Object NullSkip = new Object();

	/** A property value written as an element with a nil attribute. */
	public static final Object NullNilElement = new Object();

	private final String namespace;
	private final String name;
	private final String value;

	public SoapPrimitive(String namespace, String name, String value) {
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
