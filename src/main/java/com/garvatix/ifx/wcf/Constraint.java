/*
 * A filter node made of an optional Value and optional Or, And and AndNot operator groups, parsed
 * from a SOAP object and serialized through the KvmSerializable index protocol. The constructor
 * hands each child element to envelope.get with the target class, which builds the nested Value
 * and ConstraintOperator objects. getProperty and getPropertyInfo expose the four slots at indexes
 * 0 to 3, in that fixed order.
 */
package com.garvatix.ifx.wcf;

import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

public class Constraint extends org.cityindex.ksoap2.serialization.AttributeContainer implements KvmSerializable {

	public Value Value;

	public ConstraintOperator Or;

	public ConstraintOperator And;

	public ConstraintOperator AndNot;

	public Constraint() {
	}

	public Constraint(Object paramObj, ExtendedSoapSerializationEnvelope envelope) {
		if (paramObj == null)
			return;

		org.cityindex.ksoap2.serialization.AttributeContainer inObj = (org.cityindex.ksoap2.serialization.AttributeContainer) paramObj;
		org.cityindex.ksoap2.serialization.SoapObject soapObject = (org.cityindex.ksoap2.serialization.SoapObject) inObj;

		// Each element is looked up by name, so the order of elements in the incoming object does
		// not matter. An absent element leaves its field null.
		if (soapObject.hasProperty("Value")) {
			this.Value = (Value) envelope.get(soapObject.getProperty("Value"), Value.class);
		}
		if (soapObject.hasProperty("Or")) {
			this.Or = (ConstraintOperator) envelope.get(soapObject.getProperty("Or"), ConstraintOperator.class);
		}
		if (soapObject.hasProperty("And")) {
			this.And = (ConstraintOperator) envelope.get(soapObject.getProperty("And"), ConstraintOperator.class);
		}
		if (soapObject.hasProperty("AndNot")) {
			this.AndNot = (ConstraintOperator) envelope.get(soapObject.getProperty("AndNot"), ConstraintOperator.class);
		}

	}

	@Override
	public Object getProperty(int propertyIndex) {
		if (propertyIndex == 0) {
			// Null slots become NullSkip, so only the parts that are set get written. The order
			// Value, Or, And, AndNot used here must match getPropertyInfo.
			return (Value == null ? SoapPrimitive.NullSkip : Value);
		}
		if (propertyIndex == 1) {
			return (Or == null ? SoapPrimitive.NullSkip : Or);
		}
		if (propertyIndex == 2) {
			return (And == null ? SoapPrimitive.NullSkip : And);
		}
		if (propertyIndex == 3) {
			return (AndNot == null ? SoapPrimitive.NullSkip : AndNot);
		}
		return null;
	}

	@Override
	public int getPropertyCount() {
		return 4;
	}

	@Override
	public void getPropertyInfo(int propertyIndex, Hashtable arg1, PropertyInfo info) {
		if (propertyIndex == 0) {
			// The type is the class itself rather than a string type, so the slot is described to
			// the serializer as a nested object.
			info.type = Value.class;
			info.name = "Value";
			info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
		}
		if (propertyIndex == 1) {
			info.type = ConstraintOperator.class;
			info.name = "Or";
			info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
		}
		if (propertyIndex == 2) {
			info.type = ConstraintOperator.class;
			info.name = "And";
			info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
		}
		if (propertyIndex == 3) {
			info.type = ConstraintOperator.class;
			info.name = "AndNot";
			info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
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
