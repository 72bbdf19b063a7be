/*
 * A KvmSerializable with zero properties and no inner text, whose setters ignore their input, so
 * serializing it yields an empty element. Its envelope constructor ignores the reply object, and
 * CacheRequest builds on it.
 */
package com.garvatix.ifx.wcf;

import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;

/**
 * An element that is only a marker: no attributes, children or text.
 */
public class NoData extends AttributeContainer implements KvmSerializable
{
	public NoData()
	{
	}

	public NoData(Object paramObj, ExtendedSoapSerializationEnvelope envelope)
	{
	}

	@Override
	public Object getProperty(int propertyIndex) {
		return null;
	}

	@Override
	public int getPropertyCount() {
		// With zero here, Helper.fill writes no child elements for this value.
		return 0;
	}

	@Override
	public void getPropertyInfo(int propertyIndex, Hashtable arg1, PropertyInfo info) {
	}

	@Override
	public void setProperty(int arg0, Object arg1) {
	}

	@Override
	public String getInnerText() {
		return null;
	}

	@Override
	public void setInnerText(String s) {
	}
}
