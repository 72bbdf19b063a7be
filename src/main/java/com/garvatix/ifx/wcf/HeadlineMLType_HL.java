/*
 * Adds one attribute, space, to what HL already carries; it is read from a parsed element and
 * written after all of the parent's attributes.
 */
package com.garvatix.ifx.wcf;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.AttributeInfo;
import org.cityindex.ksoap2.serialization.KvmSerializable;

public class HeadlineMLType_HL extends HL implements KvmSerializable{
    
    public java.lang.String space;
    
    public HeadlineMLType_HL()
    {
    }
    
    public HeadlineMLType_HL(java.lang.Object paramObj, ExtendedSoapSerializationEnvelope __envelope)
    {
        // The parent constructor runs first on the same object, so the null check below only
        // guards the attribute read.
        super(paramObj, __envelope);
        if (paramObj == null)
            return;
        
        AttributeContainer inObj = (AttributeContainer)paramObj;        
        if (inObj.hasAttribute("space"))
        {
            java.lang.Object obj = inObj.getAttribute("space");
            if(obj!=null)
                this.space=obj.toString();
        }
    }
    
    @Override
    public void getAttribute(int index, AttributeInfo info)  
    {
    }
    
    @Override
    public int getAttributeCount()
    {
        // space takes the last index; for example, if the parent reports 2 attributes, the count
        // is 3 and index 2 is space.
        return super.getAttributeCount() + 1;
    }
    
    @Override
    public void getAttributeInfo(int index, AttributeInfo info)
    {
        int attribIndex = 0;
        attribIndex = super.getAttributeCount();
        if(index == attribIndex)
        {
            info.name = "space";
            info.namespace= "";
            // With space null, the name and namespace are still set but no value is given.
            if(this.space!=null)
                info.setValue(this.space);
        }
        // Indexes above attribIndex match neither branch and leave info unchanged.
        if (index< attribIndex)
            super.getAttributeInfo(index, info);
    }
    
    @Override
    public void setAttribute(AttributeInfo info)
    {
    }
    
    @Override
    public void setProperty(int index, java.lang.Object value)
    {
    }
    
    @Override
    public String getInnerText() {
        return null;
    }
    
    @Override
    public void setInnerText(String s) {
    }
    
}
