/*
 * A Vector of warning enum values that fills itself from a SOAP object's children and serializes
 * each item as a "Warning" text element.
 */
package com.garvatix.ifx.wcf;

import java.util.Hashtable;
import java.util.Vector;

import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

@SuppressWarnings("serial")
class CacheResponse_Warnings extends Vector<Enums.Warning> implements KvmSerializable {

	public CacheResponse_Warnings() {
	}

	/**
	 * Only children that are AttributeContainers are converted, through Enums.Warning.fromString
	 * applied to their text. Null children and children of other types are skipped, and a null
	 * input gives an empty list.
	 */
	public CacheResponse_Warnings(Object inObj, ExtendedSoapSerializationEnvelope envelope) {
		if (inObj == null)
			return;

		org.cityindex.ksoap2.serialization.SoapObject soapObject = (org.cityindex.ksoap2.serialization.SoapObject) inObj;

		int i = soapObject.getPropertyCount();
		for (int itemIndex = 0; itemIndex < i; itemIndex++) {
			Object cur = soapObject.getProperty(itemIndex);

			if ((cur != null) && (cur instanceof org.cityindex.ksoap2.serialization.AttributeContainer)) {
				this.add(Enums.Warning.fromString(((org.cityindex.ksoap2.serialization.AttributeContainer) soapObject.getProperty(itemIndex)).toString()));
			}
		}
	}

	public Object getProperty(int arg0) {
		// A null entry is written as NullNilElement, an explicit nil element, rather than being
		// left out.
		return this.get(arg0) != null ? this.get(arg0).toString() : SoapPrimitive.NullNilElement;
	}

	public int getPropertyCount() {
		return this.size();
	}

	/**
	 * Every index gets the same name, type and namespace, so the list serializes as repeated
	 * Warning elements.
	 */
	public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
		info.name = "Warning";
		info.type = PropertyInfo.STRING_CLASS;
		info.namespace = "http://www.reuters.com/ns/2008/03/01/webservices/rkd/Cache_1";
	}

	public void setProperty(int index, Object arg1) {
	}

	public String getInnerText() {
		return null;
	}

	public void setInnerText(String s) {
	}
}
