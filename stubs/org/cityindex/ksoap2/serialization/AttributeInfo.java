// Stand-in for the maker's kSOAP2 fork (org.cityindex.ksoap2): only the members this app calls.
package org.cityindex.ksoap2.serialization;

/**
 * One XML attribute: name, namespace ("" for none) and value.
 */
public class AttributeInfo {

	public String name;
	public String namespace;

	private Object value;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
