/*
 * Extends Constraint with a single where attribute, which defaults to Enums.Where.headline. The
 * constructor lets the base class read the input first, then overrides where from the incoming
 * attribute when one is present. Attribute indexing puts where right after the base attributes, so
 * getAttributeCount and getAttributeInfo both count from super.getAttributeCount().
 */
package com.garvatix.ifx.wcf;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.AttributeInfo;
import org.cityindex.ksoap2.serialization.KvmSerializable;

class FreeTextConstraint extends Constraint implements KvmSerializable
{
	public Enums.Where where = Enums.Where.headline;
	public FreeTextConstraint()
	{		
	}
    
    /**
     * When obj is non-null it must be an AttributeContainer. A missing or null where attribute
     * keeps the headline default.
     */
    public FreeTextConstraint(Object obj, ExtendedSoapSerializationEnvelope envelope)
        {
            super(obj, envelope);
            if (obj == null)
            {
                return;
            }
            AttributeContainer inObj = (AttributeContainer)obj;
            if (inObj.hasAttribute("where"))
            {
                Object j = inObj.getAttribute("where");
                if (j != null)
                {
                    this.where = Enums.Where.fromString((j.toString()));
                }
            }            
        }

	@Override
	public int getAttributeCount()
	{
		return super.getAttributeCount() + 1;
	}

	@Override
	public void getAttribute(int index, AttributeInfo attributeInfo)
	{
	}
	
	/**
	 * where takes the slot after the base attributes. If the base has 2, index 2 is where and
	 * indexes 0 and 1 are delegated to super. The value is set only when where is non-null.
	 */
	@Override
	public void getAttributeInfo(int index, AttributeInfo attributeInfo)
	{

		int baseCount = super.getAttributeCount();
		
		
		
		if (index == baseCount)
		{
			attributeInfo.name = "where";
			attributeInfo.namespace = "";
			if (this.where != null)
			{
				attributeInfo.setValue(this.where);
			}
		}
		
		if (index < baseCount)
		{
			super.getAttributeInfo(index, attributeInfo);
		}
			
	}

	@Override
	public void setAttribute(AttributeInfo arg0)
	{
	}


	@Override
	public void setProperty(
		int arg0, 
		Object arg1	)
	{		
	}

	@Override
	public void setInnerText(
		String s)
	{
		
	}

	@Override
	public String getInnerText() {
		
		return null;
	}

}
