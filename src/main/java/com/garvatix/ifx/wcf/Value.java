/*
 * Represents an element whose text content is a plain value with an optional modifier attribute.
 * The constructor copies both from a parsed container, and getInnerText and getAttributeInfo write
 * them back out. It has no child properties, so the property methods return null or zero.
 */
package com.garvatix.ifx.wcf;

import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.AttributeInfo;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

public class Value extends AttributeContainer implements KvmSerializable
{
    private String text = "";
    
    public Enums.Modifier modifier;
    
    public Value()
    {
    }
    
    /**
     * The argument must be a non-null AttributeContainer. The modifier attribute is read from any
     * container, but text is taken only from a SoapPrimitive, and a null primitive value yields
     * "".
     */
    public Value(Object paramSoapObject, ExtendedSoapSerializationEnvelope envelope)
    {
        AttributeContainer paramAttributeContainer = (AttributeContainer)paramSoapObject;
        
        if (paramAttributeContainer.hasAttribute("modifier"))
        {
            Object obj = paramAttributeContainer.getAttribute("modifier");
            if (obj != null)
                modifier = Enums.Modifier.fromString(obj.toString());
        }
        if (paramAttributeContainer instanceof SoapPrimitive)
        {
            SoapPrimitive j = (SoapPrimitive)paramAttributeContainer;
            Object obj = j.getValue();
            text = (obj != null) ? obj.toString() : "";
        }
    }
    
    public String getInnerText()
    {
        return text;
    }
    
    public void setAttribute(AttributeInfo paramAttributeInfo)
    {
    }
    
    public void setInnerText(String paramString)
    {
        text = paramString;
    }
    
    public int getAttributeCount()
    {
        return 1;
    }
    
    /**
     * Index 0 describes the modifier attribute in the empty namespace, and its value is set only
     * when modifier is non-null. Other indices leave the info untouched.
     */
    public void getAttributeInfo(int paramInt, AttributeInfo paramAttributeInfo)
    {
        if (paramInt == 0)
        {
            paramAttributeInfo.name = "modifier";
            paramAttributeInfo.namespace = "";
            
            if (modifier != null)
                paramAttributeInfo.setValue(modifier);
        }
    }
    
    public void setProperty(int paramInt, Object paramObject)
    {
    }
    
    public void getAttribute(int paramInt, AttributeInfo paramAttributeInfo)
    {
    }
    
    public Object getProperty(int paramInt)
    {
        return null;
    }
    
    public int getPropertyCount()
    {
        return 0;
    }
    
    public void getPropertyInfo(int paramInt, Hashtable paramHashtable, PropertyInfo paramPropertyInfo)
    {
    }
    
}
