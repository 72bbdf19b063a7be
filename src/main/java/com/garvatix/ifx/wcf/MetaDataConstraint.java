/*
 * Extends Constraint with one attribute named class, stored in _class because class is a reserved
 * Java word. The attribute is read from a parsed element and written at the index just after all
 * of the parent's attributes.
 */
package com.garvatix.ifx.wcf;

import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.AttributeInfo;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;

class MetaDataConstraint extends Constraint implements KvmSerializable
{
	
	public String _class;
	
	public MetaDataConstraint()
	{
	}
	
	public MetaDataConstraint(java.lang.Object paramObj, ExtendedSoapSerializationEnvelope __envelope)
	{
		// The parent constructor reads its own fields from the same object first; the null check
		// below only guards the attribute read.
		super(paramObj, __envelope);
		if (paramObj == null)
			return;
		AttributeContainer inObj = (AttributeContainer)paramObj;
		
		if (inObj.hasAttribute("class"))
		{
			java.lang.Object obj = inObj.getAttribute("class");
			if (obj != null)
				this._class = obj.toString();
		}
	}
	
	@Override
	public void getAttribute(int index, AttributeInfo info)
	{
	}
	
	@Override
	public int getAttributeCount()
	{
		// The class attribute takes the last slot, one past the parent's count.
		return super.getAttributeCount() + 1;
	}
	
	@Override
	public void getAttributeInfo(int index, AttributeInfo info)
	{
		int attribIndex = 0;
		attribIndex = super.getAttributeCount();
		// If the parent has 1 attribute, index 1 is class and index 0 goes to the parent; any
		// higher index leaves info unchanged.
		if (index == attribIndex)
		{
			info.name = "class";
			info.namespace = "";
			if (this._class != null)
				info.setValue(this._class);
		}
		if (index < attribIndex)
			super.getAttributeInfo(index, info);
	}
	
	@Override
	public void getPropertyInfo(int propertyIndex, Hashtable arg1, PropertyInfo info)
	{
		// Properties come entirely from Constraint; this type adds only an attribute.
		super.getPropertyInfo(propertyIndex, arg1, info);
	}
	
	@Override
	public void setAttribute(AttributeInfo info)
	{
	}
	
	/**
	 * Ignores its input, so _class is set only by the constructor or by direct assignment.
	 */
	@Override
	public void setProperty(int index, java.lang.Object value)
	{
	}
	
	@Override
	public String getInnerText()
	{
		return null;
	}
	
	@Override
	public void setInnerText(String s)
	{
	}
	
}
