/*
 * Holds the token-creation result: an expiration date and a token string from the response body,
 * plus a CacheResponse taken from a SOAP header held by the envelope. The constructor reads the
 * body fields the same way as the other generated types. It then asks Helper.findOutHeader for a
 * header element, converts it with GetHeader and lets the envelope's get build the typed object.
 * getProperty and getPropertyInfo share indexes 0 to 2 in the order Expiration, Token,
 * CacheResponse.
 */
package com.garvatix.ifx.wcf;

import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

public class CreateToken_Response extends AttributeContainer implements KvmSerializable {
	public CacheResponse CacheResponse;
	public java.util.Date Expiration;
	public java.lang.String Token;
	public CreateToken_Response() {
	}
	public CreateToken_Response(Object paramSoapObject, ExtendedSoapSerializationEnvelope exenv) {
		// A null source leaves every field null, and the header is not consulted either.
		if (paramSoapObject==null)
			return;
		SoapObject innerObj=(SoapObject)paramSoapObject;
		if (innerObj.hasProperty("Expiration")) {
			Object sourceObj = innerObj.getProperty("Expiration");
			if (sourceObj!=null && sourceObj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive j =(SoapPrimitive) sourceObj;
				if (j.toString() != null) {
					Expiration = Helper.ConvertFromWebService(j.toString());
				}
			}
			else if (sourceObj!=null && sourceObj instanceof java.util.Date){
				Expiration=((java.util.Date)sourceObj);
			}
		}
		if (innerObj.hasProperty("Token")) {
			Object sourceObj = innerObj.getProperty("Token");
			if (sourceObj!=null && sourceObj.getClass().equals(SoapPrimitive.class)){
				SoapPrimitive j =(SoapPrimitive) sourceObj;
				if (j.toString() != null) {
					Token = j.toString();
				}
			}
			else if (sourceObj!=null) {
				Token = sourceObj.toString( );
			}
		}
		// The cache response comes from the envelope's headers, looked up by the name
		// CacheResponse, not from the body object.
		if (Helper.findOutHeader("CacheResponse", exenv)!=null){
			CacheResponse =(CacheResponse) exenv.get(
					(SoapObject) exenv.GetHeader(Helper.findOutHeader("CacheResponse", exenv)), CacheResponse.class);
		}
	}
	public String getInnerText() {
		return null;
	}
	public void setInnerText(String s) { }
	public int getPropertyCount() { return 3; }
	public java.lang.Object getProperty(int propertyIndex)
	{
		if (propertyIndex==0) {
			return this.Expiration != null ? Helper.getDateTimeFormat().format(this.Expiration) : SoapPrimitive.NullSkip;
		}
		if (propertyIndex==1) {
			// Token is returned as stored, with no skip marker, even when it is null.
			return this.Token ;
		}
		if (propertyIndex==2) {
			// Unlike the date, a missing cache response becomes NullNilElement, which the
			// envelope's writeProperty writes as an explicit nil or null attribute.
			return this.CacheResponse == null ? SoapPrimitive.NullNilElement : this.CacheResponse;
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
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "Expiration";
			// Expiration and Token are declared in different namespaces even though they sit in
			// the same object.
			info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/TokenManagement_1";
		}
		if (propertyIndex == 1){
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "Token";
			info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/Common_1";
		}
		if (propertyIndex == 2){
			info.type = CacheResponse.class;
			info.name = "CacheResponse";
			info.namespace= "http://www.reuters.com/ns/2008/03/01/webservices/rkd/Cache_1";
		}
	}
}
