/*
 * An Exception carrying the timestamp, error reference and server reference from a SOAP fault
 * detail. BaseWCFService.convertToException builds it from the decoded detail object and throws it
 * instead of a generic exception. It also implements the KvmSerializable index protocol, with
 * three properties in the order Timestamp, ErrorReference, ServerReference. The fields are private
 * and have no getters, so getProperty is the only way to read them. Neither constructor passes a
 * message to Exception, so getMessage returns null.
 */
package com.garvatix.ifx.wcf;

import java.util.Date;
import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

class ClientErrorReference extends Exception implements KvmSerializable {

    private Date Timestamp;
    private String ErrorReference;
    private String ServerReference;

    public ClientErrorReference() {
    }

    /**
     * Each field is filled only when its element is present. A primitive's text is used, with the
     * timestamp converted by Helper.ConvertFromWebService, and a value that is already a Date or
     * String is taken directly. A null argument leaves all three fields null.
     */
    public ClientErrorReference(Object paramObj, ExtendedSoapSerializationEnvelope envelope) {
	if (paramObj == null)
	    return;
	org.cityindex.ksoap2.serialization.AttributeContainer inObj = (org.cityindex.ksoap2.serialization.AttributeContainer) paramObj;
	org.cityindex.ksoap2.serialization.SoapObject soapObject = (org.cityindex.ksoap2.serialization.SoapObject) inObj;
	if (soapObject.hasProperty("Timestamp")) {
	    Object property = soapObject.getProperty("Timestamp");
	    if (null != property && property.getClass().equals(org.cityindex.ksoap2.serialization.SoapPrimitive.class)) {
		org.cityindex.ksoap2.serialization.SoapPrimitive primitive = (org.cityindex.ksoap2.serialization.SoapPrimitive) property;
		if (primitive.toString() != null)
		    this.Timestamp = Helper.ConvertFromWebService(primitive.toString());
	    } else if (property != null && property instanceof Date) {
		this.Timestamp = (Date) property;
	    }
	}
	if (soapObject.hasProperty("ErrorReference")) {
	    Object property = soapObject.getProperty("ErrorReference");
	    if (null != property && property.getClass().equals(org.cityindex.ksoap2.serialization.SoapPrimitive.class)) {
		org.cityindex.ksoap2.serialization.SoapPrimitive primitive = (org.cityindex.ksoap2.serialization.SoapPrimitive) property;
		if (primitive.toString() != null)
		    this.ErrorReference = primitive.toString();
	    } else if (property != null && property instanceof String) {
		this.ErrorReference = (String) property;
	    }
	}
	if (soapObject.hasProperty("ServerReference")) {
	    Object property = soapObject.getProperty("ServerReference");
	    if (null != property && property.getClass().equals(org.cityindex.ksoap2.serialization.SoapPrimitive.class)) {
		org.cityindex.ksoap2.serialization.SoapPrimitive primitive = (org.cityindex.ksoap2.serialization.SoapPrimitive) property;
		if (primitive.toString() != null)
		    this.ServerReference = primitive.toString();
	    } else if (property != null && property instanceof String) {
		this.ServerReference = (String) property;
	    }
	}
    }

    public int getPropertyCount() {
	return 3;
    }

    /**
     * A missing timestamp becomes NullSkip and is left out. Missing references become
     * NullNilElement and are still written, as nil elements. Index 3 or higher yields null.
     */
    public Object getProperty(int propertyIndex) {
	if (propertyIndex == 0) {
	    return (Timestamp != null ? Helper.getDateTimeFormat().format(Timestamp) : SoapPrimitive.NullSkip);
	}
	if (propertyIndex == 1) {
	    return (ErrorReference == null ? SoapPrimitive.NullNilElement : ErrorReference);
	}
	if (propertyIndex == 2) {
	    return (ServerReference == null ? SoapPrimitive.NullNilElement : ServerReference);
	}
	return null;
    }

    /**
     * All three are declared STRING_CLASS, because getProperty turns the timestamp into formatted
     * text.
     */
    public void getPropertyInfo(int propertyIndex, Hashtable p, PropertyInfo info) {
	if (propertyIndex == 0) {
	    info.type = PropertyInfo.STRING_CLASS;
	    info.name = "Timestamp";
	    info.namespace = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/Faults_1";
	}
	if (propertyIndex == 1) {
	    info.type = PropertyInfo.STRING_CLASS;
	    info.name = "ErrorReference";
	    info.namespace = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/Faults_1";
	}
	if (propertyIndex == 2) {
	    info.type = PropertyInfo.STRING_CLASS;
	    info.name = "ServerReference";
	    info.namespace = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/Faults_1";
	}
    }

    public void setProperty(int index, Object value) {
    }

    public String getInnerText() {
	return null;
    }

    public void setInnerText(String s) {
    }
}
