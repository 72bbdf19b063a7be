/*
 * Maps a SOAP response holding a Status and a STORYML element onto public fields: the constructor
 * reads them, and the KvmSerializable methods expose them back to the envelope. Index 0 is Status
 * and index 1 is STORYML in getProperty, getPropertyCount and getPropertyInfo, so these three must
 * change together.
 */
package com.garvatix.ifx.wcf;

import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

public class StoryMLResponse extends AttributeContainer implements KvmSerializable
{
    
    public Status Status;
    public HeadlineMLType STORYML = new HeadlineMLType();
    
    public StoryMLResponse()
    {
    }
    
    /**
     * The envelope is needed to convert the raw Status property. A null input leaves Status null
     * and STORYML as the empty default instance. A non-null argument must be a SoapObject, or the
     * cast throws ClassCastException.
     */
    public StoryMLResponse(Object paramSoapObject, ExtendedSoapSerializationEnvelope envelope)
    {
        if (paramSoapObject == null)
            return;        
        
        SoapObject so = (SoapObject)(AttributeContainer)paramSoapObject;
        
        if (so.hasProperty("Status"))
        {
            Object obj = so.getProperty("Status");
            Status = (Status)envelope.get(obj, Status.class);
        }
        if (so.hasProperty("STORYML"))
        {
            Object obj = so.getProperty("STORYML");
            // The HeadlineMLType constructor parses the child elements with the same envelope, and
            // its result replaces the default instance.
            STORYML = new HeadlineMLType(obj, envelope);
        }
    }
    
    /**
     * Indices other than 0 and 1 return null. A null STORYML is reported as
     * SoapPrimitive.NullSkip, while a null Status is returned as plain null.
     */
    public Object getProperty(int paramInt)
    {
        Object object = null;
        if (paramInt == 0)
            object = Status;
        if (paramInt == 1)
        {
            object = STORYML;
            if (object == null)
                object = SoapPrimitive.NullSkip;
        }
        return object;
    }
    
    public int getPropertyCount()
    {
        return 2;
    }
    
    public void getPropertyInfo(int paramInt, Hashtable paramHashtable, PropertyInfo paramPropertyInfo)
    {
        if (paramInt == 0)
        {
            paramPropertyInfo.type = Status.class;
            paramPropertyInfo.name = "Status";
            paramPropertyInfo.namespace = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
        }
        
        if (paramInt == 1)
        {
            paramPropertyInfo.type = PropertyInfo.VECTOR_CLASS;
            paramPropertyInfo.name = "STORYML";
            paramPropertyInfo.namespace = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
        }
    }
    
    public String getInnerText()
    {
        return null;
    }
    
    public void setInnerText(String paramString)
    {
    }
    
    /**
     * Does nothing, so values arrive only through the parsing constructor or by setting the public
     * fields directly.
     */
    public void setProperty(int paramInt, Object paramObject)
    {
    }
    
}
