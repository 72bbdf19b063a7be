/*
 * Holds a date and a list of warnings, parsed from a SOAP response object and serialized back
 * through the KvmSerializable index protocol. The constructor reads the "Date" text through
 * Helper.ConvertFromWebService and passes the "Warnings" child to CacheResponse_Warnings, which
 * builds the list. getProperty then returns index 0 as formatted date text and index 1 as that
 * list object.
 */
package com.garvatix.ifx.wcf;

import java.util.Date;
import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

public class CacheResponse extends org.cityindex.ksoap2.serialization.AttributeContainer implements KvmSerializable {

	public Date Date;

	/**
	 * The list starts empty, so an object without a Warnings element still has a non-null list.
	 * The constructor replaces it only when the element is present.
	 */
	public CacheResponse_Warnings Warnings = new CacheResponse_Warnings();

	public CacheResponse() {
	}

	public CacheResponse(Object paramObj, ExtendedSoapSerializationEnvelope envelope) {
		if (paramObj == null)
			return;

		org.cityindex.ksoap2.serialization.AttributeContainer inObj = (org.cityindex.ksoap2.serialization.AttributeContainer) paramObj;
		org.cityindex.ksoap2.serialization.SoapObject soapObject = (org.cityindex.ksoap2.serialization.SoapObject) inObj;

		if (soapObject.hasProperty("Date")) {
			Object property = soapObject.getProperty("Date");
			if (property != null && property.getClass().equals(org.cityindex.ksoap2.serialization.SoapPrimitive.class)) {
				org.cityindex.ksoap2.serialization.SoapPrimitive primitive = (org.cityindex.ksoap2.serialization.SoapPrimitive) property;
				if (primitive.toString() != null) {
					this.Date = Helper.ConvertFromWebService(primitive.toString());
				}
			} else if (property != null && property instanceof Date) {
				this.Date = (Date) property;
			}
		}

		if (soapObject.hasProperty("Warnings")) {
			Object property = soapObject.getProperty("Warnings");
			// The child is passed on even when it is null; in that case the warnings constructor
			// returns an empty list.
			this.Warnings = new CacheResponse_Warnings(property, envelope);
		}

	}

	@Override
	public Object getProperty(int propertyIndex) {
		if (propertyIndex == 0) {
			// A null date or warnings list becomes NullSkip, so the serializer leaves the element
			// out. Otherwise the date is sent as text in Helper's date-time format, which matches
			// the STRING_CLASS type given for index 0.
			return (Date != null ? Helper.getDateTimeFormat().format(Date) : SoapPrimitive.NullSkip);
		}
		if (propertyIndex == 1) {
			return (Warnings == null ? SoapPrimitive.NullSkip : Warnings);
		}
		return null;
	}

	@Override
	public int getPropertyCount() {
		return 2;
	}

	@Override
	public void getPropertyInfo(int propertyIndex, Hashtable arg1, PropertyInfo info) {
		if (propertyIndex == 0) {
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "Date";
			info.namespace = "http://www.reuters.com/ns/2008/03/01/webservices/rkd/Cache_1";
		}
		if (propertyIndex == 1) {
			// VECTOR_CLASS matches CacheResponse_Warnings being a Vector that supplies its own
			// items when serialized.
			info.type = PropertyInfo.VECTOR_CLASS;
			info.name = "Warnings";
			info.namespace = "http://www.reuters.com/ns/2008/03/01/webservices/rkd/Cache_1";
		}
	}

	@Override
	public void setProperty(int arg0, Object arg1) {
	}

	public String getInnerText() {
		return null;
	}

	public void setInnerText(String s) {
	}
}
