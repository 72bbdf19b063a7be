/*
 * Holds an application identifier and a token, read from a parsed SOAP object and written back out
 * through the KvmSerializable index protocol. The parsing constructor fills a field only when the
 * incoming object has a property of that name. When serializing, getPropertyCount reports 2, and
 * getProperty and getPropertyInfo map index 0 to ApplicationID and index 1 to Token, in that
 * order.
 */
package com.garvatix.ifx.wcf;

import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;

public class AuthorizationType extends org.cityindex.ksoap2.serialization.AttributeContainer implements KvmSerializable {

	public String ApplicationID;

	public String Token;

	public AuthorizationType() {
	}

	/**
	 * A null argument leaves both fields null. A non-null argument must be a SoapObject, or the
	 * cast throws ClassCastException.
	 */
	public AuthorizationType(Object paramObj, ExtendedSoapSerializationEnvelope envelope) {
		if (paramObj == null)
			return;

		org.cityindex.ksoap2.serialization.AttributeContainer inObj = (org.cityindex.ksoap2.serialization.AttributeContainer) paramObj;
		org.cityindex.ksoap2.serialization.SoapObject soapObject = (org.cityindex.ksoap2.serialization.SoapObject) inObj;

		if (soapObject.hasProperty("ApplicationID")) {
			Object property = soapObject.getProperty("ApplicationID");
			// The check compares the exact class, so a subclass of SoapPrimitive falls through to
			// the String branch and is then ignored.
			if (property != null && property.getClass().equals(org.cityindex.ksoap2.serialization.SoapPrimitive.class)) {
				org.cityindex.ksoap2.serialization.SoapPrimitive primitive = (org.cityindex.ksoap2.serialization.SoapPrimitive) property;
				if (primitive.toString() != null) {
					this.ApplicationID = primitive.toString();
				}
			} else if (property != null && property instanceof String) {
				this.ApplicationID = (String) property;
			}
		}

		if (soapObject.hasProperty("Token")) {
			Object property = soapObject.getProperty("Token");
			if (property != null && property.getClass().equals(org.cityindex.ksoap2.serialization.SoapPrimitive.class)) {
				org.cityindex.ksoap2.serialization.SoapPrimitive primitive = (org.cityindex.ksoap2.serialization.SoapPrimitive) property;
				if (primitive.toString() != null) {
					this.Token = primitive.toString();
				}
			} else if (property != null) {
				this.Token = property.toString();
			}
		}

	}

	@Override
	public Object getProperty(int propertyIndex) {
		// Fields are returned as they are, so a null field reaches the serializer as null rather
		// than a skip marker. Any index other than 0 or 1 yields null.
		if (propertyIndex == 0) {
			return ApplicationID;
		}
		if (propertyIndex == 1) {
			return Token;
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
			info.name = "ApplicationID";
			info.namespace = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/Common_1";
		}
		if (propertyIndex == 1) {
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "Token";
			info.namespace = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/Common_1";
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
