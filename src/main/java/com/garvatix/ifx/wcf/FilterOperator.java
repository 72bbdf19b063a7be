/*
 * Represents one node of a filter expression that is read from and written to SOAP through the
 * ksoap2 KvmSerializable contract. The deserializing constructor pulls an optional free-text
 * constraint, every repeated MetaDataConstraint child, and optional And, Or and AndNot
 * sub-operators out of a SoapObject, converting each child through envelope.get. For output,
 * getPropertyCount, getProperty and getPropertyInfo must share one index layout. Slots 0 to 3 hold
 * FreeTextConstraint, AndNot, And and Or, and slots from 4 on hold the metadata constraints in
 * list order.
 */
package com.garvatix.ifx.wcf;

import java.util.ArrayList;
import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

class FilterOperator extends AttributeContainer implements KvmSerializable
{
	public FilterOperator()
	{
	}
    
	/**
	 * With a null obj every field keeps its initializer, so the list stays empty and the single
	 * children stay null. Otherwise obj must be a SoapObject, and the cast chain throws
	 * ClassCastException for anything else.
	 */
	public FilterOperator(Object obj, ExtendedSoapSerializationEnvelope envelope)
	{                        
        if (obj == null)
        {
            return;
        }
        
        SoapObject soapObject = (SoapObject) (AttributeContainer)obj;
        if (soapObject.hasProperty("FreeTextConstraint"))
        {            
            Object j = soapObject.getProperty("FreeTextConstraint");
            this.FreeTextConstraint = (FreeTextConstraint)(envelope.get(j, FreeTextConstraint.class));                    
        }
            
        if (soapObject.hasProperty("MetaDataConstraint"))
        {
            // MetaDataConstraint can repeat, so a single hasProperty lookup is not enough. The
            // loop walks every property and keeps those with that name and a non-null value, in
            // input order. For example, children FreeTextConstraint, MetaDataConstraint,
            // MetaDataConstraint yield a two-element list.
            int size = soapObject.getPropertyCount();                
            // Replaces the field's initial list, so only constraints found in this SoapObject
            // remain.
            this.MetaDataConstraint = new ArrayList<MetaDataConstraint>();
            for (int i0=0; i0<size;i0++)
            {
                PropertyInfo info = new PropertyInfo();
                soapObject.getPropertyInfo(i0, info);
                if (info.getValue() != null)
                {
                    if (info.name.equals("MetaDataConstraint"))
                    {
                        this.MetaDataConstraint.add((MetaDataConstraint)envelope.get(info.getValue(), MetaDataConstraint.class));
                    }
                }
            }
        }
                
        // Child operators are converted with FilterOperator.class, so And, Or and AndNot can each
        // hold a further operator and the filter can nest to any depth.
        if (soapObject.hasProperty("And"))
        {                
            Object j = soapObject.getProperty("And");
            this.And = (FilterOperator)envelope.get(j, FilterOperator.class);
        }
            
        if (soapObject.hasProperty("Or"))
        {                
            Object j = soapObject.getProperty("Or");
            this.Or = (FilterOperator)envelope.get(j, FilterOperator.class);
        }
            
        if (soapObject.hasProperty("AndNot"))
        {                
            Object j = soapObject.getProperty("AndNot");
            this.AndNot = (FilterOperator)envelope.get(j, FilterOperator.class);
        }		
	}

	private FreeTextConstraint FreeTextConstraint;
    /**
     * Starts as an empty list so getPropertyCount and getProperty can call size() without a null
     * check even when nothing was parsed.
     */
    private ArrayList<MetaDataConstraint> MetaDataConstraint = new ArrayList<MetaDataConstraint>();    
	private FilterOperator And;
	private FilterOperator Or;
	private FilterOperator AndNot;

	/**
	 * An absent single child comes back as the SoapPrimitive.NullSkip marker rather than null. The
	 * order 0 FreeTextConstraint, 1 AndNot, 2 And, 3 Or must match getPropertyInfo. With two
	 * metadata constraints, indexes 4 and 5 map to list positions 0 and 1, and any other index
	 * returns null.
	 */
	@Override
	public Object getProperty(
		int propertyIndex
		)
	{	    			
		if (propertyIndex == 0) 
		{
			Object ret = this.FreeTextConstraint;
			if (ret == null)
			{
				ret = SoapPrimitive.NullSkip;
			}

			return ret; 
		}      

		if (propertyIndex == 1) 
		{
			Object ret = this.AndNot;
			if (ret == null)
			{
				ret = SoapPrimitive.NullSkip;
			}

			return ret; 
		}      

		if (propertyIndex == 2) 
		{
			Object ret = this.And;
			if (ret == null)
			{
				ret = SoapPrimitive.NullSkip;
			}

			return ret; 
		}      

		if (propertyIndex == 3) 
		{
			Object ret = this.Or;
			if (ret == null)
			{
				ret = SoapPrimitive.NullSkip;
			}

			return ret; 
		}      
		if (propertyIndex >= 4 && propertyIndex < this.MetaDataConstraint.size() + 4)
		{
			return this.MetaDataConstraint.get(propertyIndex - 4);
		}
        
		return null;            
	}

	/**
	 * Four fixed slots plus one per metadata constraint. For example, three constraints give 7, so
	 * indexes 0 through 6 are requested.
	 */
	@Override
	public int getPropertyCount() 
	{
		return 4 + this.MetaDataConstraint.size();
	}

	/**
	 * Ignores its input; incoming data is read only through the SoapObject constructor.
	 */
	@Override
	public void setProperty(
		int arg0, 
		Object arg1	)
	{		
	}

	/**
	 * Fills type, name and namespace using the same index layout as getProperty, with one
	 * namespace for every slot. Every slot from 4 on carries the name MetaDataConstraint, so each
	 * list entry is described as another element of that name.
	 */
	@Override
	public void getPropertyInfo(
		int propertyIndex, 
		Hashtable arg1, 
		PropertyInfo info
		)
	{
		if (propertyIndex == 0)
		{
			info.type = FreeTextConstraint.class;
			info.name = "FreeTextConstraint";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
		}
		if (propertyIndex == 1)
		{
			info.type = FilterOperator.class;
			info.name = "AndNot";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
		}
		if (propertyIndex == 2)
		{
			info.type = FilterOperator.class;
			info.name = "And";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
		}
		if (propertyIndex == 3)
		{
			info.type = FilterOperator.class;
			info.name = "Or";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
		}
		if (propertyIndex >= 4 && propertyIndex <= this.MetaDataConstraint.size() + 4)
		{
			info.type = MetaDataConstraint.class;
			info.name = "MetaDataConstraint";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
		}
	}

	@Override
	public void setInnerText(
		String s)
	{
		
	}

	/**
	 * The element has no text content of its own, only child elements.
	 */
	@Override
	public String getInnerText() {
		
		return null;
	}

}
