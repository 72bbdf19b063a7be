/*
 * Represents a filter node with five optional children: a free-text constraint, a metadata
 * constraint and three FilterOperator slots named And, Or and AndNot. The constructor fills each
 * child present in the parsed SoapObject through the envelope's get, which may choose a registered
 * class over the one requested, and leaves the rest null. getProperty and getPropertyInfo share
 * indexes 0 to 4 in field order, and unset children are returned as NullSkip.
 */
package com.garvatix.ifx.wcf;

import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

public class Filter extends AttributeContainer implements KvmSerializable {
	/**
	 * Each field has the same name as its class, but in cast and .class positions below the name
	 * still resolves to the class.
	 */
	private com.garvatix.ifx.wcf.FreeTextConstraint FreeTextConstraint;
	private com.garvatix.ifx.wcf.MetaDataConstraint MetaDataConstraint;
	private com.garvatix.ifx.wcf.FilterOperator And;
	private com.garvatix.ifx.wcf.FilterOperator Or;
	private com.garvatix.ifx.wcf.FilterOperator AndNot;
	public Filter() {
	}
	public Filter(Object paramSoapObject, ExtendedSoapSerializationEnvelope exenv) {
		SoapObject innerObj=(SoapObject)paramSoapObject;
		if (innerObj.hasProperty("FreeTextConstraint")) {
			// get returns null when construction fails, so a child that is present but cannot be
			// built leaves its field null.
			FreeTextConstraint =(FreeTextConstraint) exenv.get(innerObj.getProperty("FreeTextConstraint"), FreeTextConstraint.class);
		}
		if (innerObj.hasProperty("MetaDataConstraint")) {
			MetaDataConstraint =(MetaDataConstraint) exenv.get(innerObj.getProperty("MetaDataConstraint"), MetaDataConstraint.class);
		}
		if (innerObj.hasProperty("And")) {
			And =(FilterOperator) exenv.get(innerObj.getProperty("And"), FilterOperator.class);
		}
		if (innerObj.hasProperty("Or")) {
			Or =(FilterOperator) exenv.get(innerObj.getProperty("Or"), FilterOperator.class);
		}
		if (innerObj.hasProperty("AndNot")) {
			AndNot =(FilterOperator) exenv.get(innerObj.getProperty("AndNot"), FilterOperator.class);
		}
	}
	public String getInnerText() {
		return null;
	}
	public void setInnerText(String s) { }
	public int getPropertyCount() { return 5; }
	public java.lang.Object getProperty(int propertyIndex)
	{
		if (propertyIndex==0) {
			return this.FreeTextConstraint == null ? SoapPrimitive.NullSkip : this.FreeTextConstraint;
		}
		if (propertyIndex==1) {
			return this.MetaDataConstraint == null ? SoapPrimitive.NullSkip : this.MetaDataConstraint;
		}
		if (propertyIndex==2) {
			return this.And == null ? SoapPrimitive.NullSkip : this.And;
		}
		if (propertyIndex==3) {
			return this.Or == null ? SoapPrimitive.NullSkip : this.Or;
		}
		if (propertyIndex==4) {
			return this.AndNot == null ? SoapPrimitive.NullSkip : this.AndNot;
		}
		// Indexes outside 0 to 4 yield null.
		return null;
	}

	@SuppressWarnings("rawtypes")
	public void setProperty(int index, Object value) {
	}

	@SuppressWarnings("rawtypes")
	public void getPropertyInfo(int propertyIndex, Hashtable arg1, PropertyInfo info) 
	{
		if (propertyIndex == 0){
			// Declaring the class as the type lets writeProperty omit xsi type when the child is
			// exactly that class; a subclass would get a type attribute.
			info.type = FreeTextConstraint.class;
			info.name = "FreeTextConstraint";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
		}
		if (propertyIndex == 1){
			info.type = MetaDataConstraint.class;
			info.name = "MetaDataConstraint";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
		}
		if (propertyIndex == 2){
			// The three operator slots share FilterOperator and the namespace and differ only by
			// element name, which is how And, Or and AndNot are told apart in the XML.
			info.type = FilterOperator.class;
			info.name = "And";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
		}
		if (propertyIndex == 3){
			info.type = FilterOperator.class;
			info.name = "Or";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
		}
		if (propertyIndex == 4){
			info.type = FilterOperator.class;
			info.name = "AndNot";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
		}
	}
}
