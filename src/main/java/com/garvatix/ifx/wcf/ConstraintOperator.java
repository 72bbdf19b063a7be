/*
 * A filter operator node holding lists of Value items and of nested Or, And and AndNot operators,
 * so constraints can nest inside one another. Unlike Constraint, each element name may repeat. The
 * constructor scans every child of the incoming object once for each name present and collects the
 * children with that name in their original order. For serialization the four lists are laid end
 * to end as one flat index range: Value items first, then Or, And and AndNot. getPropertyCount,
 * getProperty and getPropertyInfo all depend on that layout.
 */
package com.garvatix.ifx.wcf;

import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;

public class ConstraintOperator extends org.cityindex.ksoap2.serialization.AttributeContainer implements KvmSerializable {

	/**
	 * The lists start empty rather than null, so the size sums in the index methods work on an
	 * object built with the no-argument constructor or one missing some element names.
	 */
	public java.util.ArrayList<Value> Value = new java.util.ArrayList<Value>();

	public java.util.ArrayList<ConstraintOperator> Or = new java.util.ArrayList<ConstraintOperator>();

	public java.util.ArrayList<ConstraintOperator> And = new java.util.ArrayList<ConstraintOperator>();

	public java.util.ArrayList<ConstraintOperator> AndNot = new java.util.ArrayList<ConstraintOperator>();

	public ConstraintOperator() {
	}

	public ConstraintOperator(Object paramObj, ExtendedSoapSerializationEnvelope envelope) {
		if (paramObj == null)
			return;

		org.cityindex.ksoap2.serialization.AttributeContainer inObj = (org.cityindex.ksoap2.serialization.AttributeContainer) paramObj;
		org.cityindex.ksoap2.serialization.SoapObject soapObject = (org.cityindex.ksoap2.serialization.SoapObject) inObj;

		// hasProperty only decides whether to scan. The loop walks all children and keeps the
		// non-null ones named "Value", skipping other names placed between them. Each item it
		// keeps is parsed by envelope.get as a Value.
		if (soapObject.hasProperty("Value")) {
			int length0 = soapObject.getPropertyCount();
			this.Value = new java.util.ArrayList<Value>();
			for (int i0 = 0; i0 < length0; i0++) {
				org.cityindex.ksoap2.serialization.PropertyInfo info = new org.cityindex.ksoap2.serialization.PropertyInfo();
				soapObject.getPropertyInfo(i0, info);
				if (info.getValue() == null) {
					continue;
				}
				if (!info.name.equals("Value")) {
					continue;
				}
				Value item = (Value) envelope.get(info.getValue(), Value.class);
				this.Value.add(item);
			}
		}
		// Same scan as for Value, keeping the children named "Or". Each one is parsed by
		// envelope.get as a ConstraintOperator.
		if (soapObject.hasProperty("Or")) {
			int length0 = soapObject.getPropertyCount();
			this.Or = new java.util.ArrayList<ConstraintOperator>();
			for (int i0 = 0; i0 < length0; i0++) {
				org.cityindex.ksoap2.serialization.PropertyInfo info = new org.cityindex.ksoap2.serialization.PropertyInfo();
				soapObject.getPropertyInfo(i0, info);
				if (info.getValue() == null) {
					continue;
				}
				if (!info.name.equals("Or")) {
					continue;
				}
				ConstraintOperator item = (ConstraintOperator) envelope.get(info.getValue(), ConstraintOperator.class);
				this.Or.add(item);
			}
		}
		// Same scan again, for children named "And".
		if (soapObject.hasProperty("And")) {
			int length0 = soapObject.getPropertyCount();
			this.And = new java.util.ArrayList<ConstraintOperator>();
			for (int i0 = 0; i0 < length0; i0++) {
				org.cityindex.ksoap2.serialization.PropertyInfo info = new org.cityindex.ksoap2.serialization.PropertyInfo();
				soapObject.getPropertyInfo(i0, info);
				if (info.getValue() == null) {
					continue;
				}
				if (!info.name.equals("And")) {
					continue;
				}
				ConstraintOperator item = (ConstraintOperator) envelope.get(info.getValue(), ConstraintOperator.class);
				this.And.add(item);
			}
		}
		// Same scan again, for children named "AndNot".
		if (soapObject.hasProperty("AndNot")) {
			int length0 = soapObject.getPropertyCount();
			this.AndNot = new java.util.ArrayList<ConstraintOperator>();
			for (int i0 = 0; i0 < length0; i0++) {
				org.cityindex.ksoap2.serialization.PropertyInfo info = new org.cityindex.ksoap2.serialization.PropertyInfo();
				soapObject.getPropertyInfo(i0, info);
				if (info.getValue() == null) {
					continue;
				}
				if (!info.name.equals("AndNot")) {
					continue;
				}
				ConstraintOperator item = (ConstraintOperator) envelope.get(info.getValue(), ConstraintOperator.class);
				this.AndNot.add(item);
			}
		}

	}

	@Override
	public int getPropertyCount() {
		// Example: with 2 Values, 1 Or, 0 And and 1 AndNot, the count is 4.
		return Value.size() + Or.size() + And.size() + AndNot.size();
	}

	@Override
	public Object getProperty(int propertyIndex) {
		// Continuing the example (2, 1, 0, 1): indexes 0 and 1 return the Values, and index 2
		// returns Or.get(0). Index 3 skips the empty And range and returns AndNot.get(3 - 3),
		// which is AndNot.get(0). Indexes outside 0 to 3 return null.
		if (propertyIndex >= 0 && propertyIndex < Value.size()) {
			return Value.get(propertyIndex);
		}
		if (propertyIndex >= Value.size() && propertyIndex < Value.size() + Or.size()) {
			return Or.get(propertyIndex - Value.size());
		}
		if (propertyIndex >= Value.size() + Or.size() && propertyIndex < Value.size() + Or.size() + And.size()) {
			return And.get(propertyIndex - (Value.size() + Or.size()));
		}
		if (propertyIndex >= Value.size() + Or.size() + And.size() && propertyIndex < Value.size() + Or.size() + And.size() + AndNot.size()) {
			return AndNot.get(propertyIndex - (Value.size() + Or.size() + And.size()));
		}
		return null;
	}

	@Override
	public void getPropertyInfo(int propertyIndex, Hashtable arg1, PropertyInfo info) {
		// Each range check includes its upper end, so an index can pass more than one branch, and
		// the last branch that matches sets the final name. With sizes (2, 1, 0, 1), index 2
		// passes the Value and Or checks and ends up named Or. Index 3 passes the Or, And and
		// AndNot checks and ends up named AndNot. Both results match what getProperty returns.
		if (propertyIndex >= 0 && propertyIndex <= Value.size()) {
			// The type is the class itself, so each item is described as a nested object rather
			// than as text.
			info.type = Value.class;
			info.name = "Value";
			info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
		}
		if (propertyIndex >= Value.size() && propertyIndex <= Value.size() + Or.size()) {
			info.type = ConstraintOperator.class;
			info.name = "Or";
			info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
		}
		if (propertyIndex >= Value.size() + Or.size() && propertyIndex <= Value.size() + Or.size() + And.size()) {
			info.type = ConstraintOperator.class;
			info.name = "And";
			info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
		}
		if (propertyIndex >= Value.size() + Or.size() + And.size() && propertyIndex <= Value.size() + Or.size() + And.size() + AndNot.size()) {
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
