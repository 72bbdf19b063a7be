// Stand-in for the maker's kSOAP2 fork (org.cityindex.ksoap2): only the members this app calls.
package org.cityindex.ksoap2.serialization;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A structured element: namespace, name, attributes and its child elements in document order.
 * Repeated children are kept as several properties of the same name.
 */
public class SoapObject extends AttributeContainer implements KvmSerializable {

	protected String namespace;
	protected String name;
	protected ArrayList<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	public SoapObject addProperty(PropertyInfo info) {
		properties.add(info);
		return this;
	}

	public boolean hasProperty(String name) {
		return indexOf(name) >= 0;
	}

	/** The value of the first child with this name, or null if there is none. */
	public Object getProperty(String name) {
		int index = indexOf(name);
		return index < 0 ? null : properties.get(index).getValue();
	}

	@Override
	public Object getProperty(int index) {
		return properties.get(index).getValue();
	}

	@Override
	public int getPropertyCount() {
		return properties.size();
	}

	@Override
	public void setProperty(int index, Object value) {
		properties.get(index).setValue(value);
	}

	/** Copies name, namespace, type and value of the child at index into info. */
	public void getPropertyInfo(int index, PropertyInfo info) {
		PropertyInfo stored = properties.get(index);
		info.name = stored.name;
		info.namespace = stored.namespace;
		info.type = stored.type;
		info.multiRef = stored.multiRef;
		info.setValue(stored.getValue());
	}

	@Override
	public void getPropertyInfo(int index, Hashtable table, PropertyInfo info) {
		getPropertyInfo(index, info);
	}

	@Override
	public String getInnerText() {
		return null;
	}

	@Override
	public void setInnerText(String text) {
	}

	private int indexOf(String name) {
		for (int i = 0; i < properties.size(); i++) {
			if (name.equals(properties.get(i).name)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(name).append('{');
		for (PropertyInfo info : properties) {
			text.append(info.name).append('=').append(info.getValue()).append("; ");
		}
		return text.append('}').toString();
	}
}
