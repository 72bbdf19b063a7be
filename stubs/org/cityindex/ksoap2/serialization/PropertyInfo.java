// Stand-in for the maker's kSOAP2 fork (org.cityindex.ksoap2): only the members this app calls.
package org.cityindex.ksoap2.serialization;

import java.util.Vector;

/**
 * Name, namespace and declared type of one child element, and its value where a SoapObject holds it.
 */
public class PropertyInfo {

	public static final Class STRING_CLASS = String.class;
	public static final Class INTEGER_CLASS = Integer.class;
	public static final Class BOOLEAN_CLASS = Boolean.class;
	public static final Class VECTOR_CLASS = Vector.class;

	public String name;
	public String namespace;
	/** A Class, or a type name given as a String. */
	public Object type;
	public boolean multiRef;

	private Object value;

	public PropertyInfo() {
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
