// Stand-in for the maker's kSOAP2 fork (org.cityindex.ksoap2): only the members this app calls.
package org.cityindex.ksoap2.serialization;

import java.util.Hashtable;

/**
 * An object the envelope can write: its child elements by index, and an optional text content.
 */
public interface KvmSerializable {

	Object getProperty(int index);

	int getPropertyCount();

	void setProperty(int index, Object value);

	/** Fills name, namespace and declared type of the property at index. */
	void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);

	/** Text written inside the element after its children, or null for none. */
	String getInnerText();

	void setInnerText(String text);
}
