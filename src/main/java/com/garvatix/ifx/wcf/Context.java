/*
 * Holds two optional date bounds, Newer and Older, read from a parsed SOAP object and handed back
 * through the KvmSerializable property protocol for writing. The constructor accepts each value
 * either as a SoapPrimitive whose text Helper.ConvertFromWebService parses or as a Date already
 * built. getProperty turns a set date into text with Helper.getDateTimeFormat, and getPropertyInfo
 * describes it as a string. Indexes 0 and 1 must therefore mean the same field in both methods.
 */
package com.garvatix.ifx.wcf;

import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

public class Context extends AttributeContainer implements KvmSerializable {
	private java.util.Date Newer;
	private java.util.Date Older;
	public Context() {
	}
	public Context(Object paramSoapObject, ExtendedSoapSerializationEnvelope exenv) {
		// A null source leaves both dates null, which getProperty later reports with the skip
		// marker.
		if (paramSoapObject==null)
			return;
		SoapObject innerObj=(SoapObject)paramSoapObject;
		if (innerObj.hasProperty("Newer")) {
			Object sourceObj = innerObj.getProperty("Newer");
			// The exact-class test means a subclass of SoapPrimitive matches neither branch and
			// leaves the date unset.
			if (sourceObj!=null && sourceObj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive j =(SoapPrimitive) sourceObj;
				if (j.toString() != null) {
					Newer = Helper.ConvertFromWebService(j.toString());
				}
			}
			else if (sourceObj!=null && sourceObj instanceof java.util.Date){
				Newer=((java.util.Date)sourceObj);
			}
		}
		if (innerObj.hasProperty("Older")) {
			Object sourceObj = innerObj.getProperty("Older");
			if (sourceObj!=null && sourceObj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive j =(SoapPrimitive) sourceObj;
				if (j.toString() != null) {
					Older = Helper.ConvertFromWebService(j.toString());
				}
			}
			else if (sourceObj!=null && sourceObj instanceof java.util.Date){
				Older=((java.util.Date)sourceObj);
			}
		}
	}
	public String getInnerText() {
		return null;
	}
	public void setInnerText(String s) { }
	public int getPropertyCount() { return 2; }
	public java.lang.Object getProperty(int propertyIndex)
	{
		if (propertyIndex==0) {
			// Index 0 is Newer and 1 is Older; any other index falls through to null.
			return this.Newer != null ? Helper.getDateTimeFormat().format(this.Newer) : SoapPrimitive.NullSkip;
		}
		if (propertyIndex==1) {
			return this.Older != null ? Helper.getDateTimeFormat().format(this.Older) : SoapPrimitive.NullSkip;
		}
		return null;
	}

	@SuppressWarnings("rawtypes")
	public void setProperty(int index, Object value) {
	}

	@SuppressWarnings("rawtypes")
	public void getPropertyInfo(int propertyIndex, Hashtable arg1, PropertyInfo info) 
	{
		if (propertyIndex == 0){
			// Declared as a string because getProperty hands out formatted text, not a Date.
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "Newer";
			info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
		}
		if (propertyIndex == 1){
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "Older";
			info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
		}
	}
}
