/*
 * Holds a reply made of a status, a context and a sequence of headline items, read from a parsed
 * SOAP object by checking each child name in turn. The constructor gets Status and Context through
 * the envelope's typed lookup but builds HEADLINEML itself. The three indexed methods map index 0
 * to Status, 1 to Context and 2 to HEADLINEML, so the serializer walks the fields in that fixed
 * order.
 */
package com.garvatix.ifx.wcf;

import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

public class HeadlineMLResponse extends AttributeContainer implements KvmSerializable{
    
    public Status Status;
    
    public Context Context;
    
    /**
     * Starts as an empty list, so a reply without a HEADLINEML element still leaves a list to
     * iterate rather than null.
     */
    public HeadlineMLType HEADLINEML = new HeadlineMLType();
    
    public HeadlineMLResponse()
    {
    }
    
    /**
     * A null input keeps the defaults: Status and Context stay null and HEADLINEML stays empty.
     */
    public HeadlineMLResponse(java.lang.Object paramObj, ExtendedSoapSerializationEnvelope __envelope)
    {
        if (paramObj == null)
            return;
        SoapObject inObj = (SoapObject)paramObj;
        
        if (inObj.hasProperty("Status"))
        {
            this.Status = (Status)__envelope.get(inObj.getProperty("Status"), Status.class);
        }
        if (inObj.hasProperty("Context"))
        {
            this.Context = (Context)__envelope.get(inObj.getProperty("Context"), Context.class);
        }
        if (inObj.hasProperty("HEADLINEML"))
        {
            java.lang.Object j = inObj.getProperty("HEADLINEML");
            // HEADLINEML is a sequence, so it is built directly instead of through the envelope
            this.HEADLINEML = new HeadlineMLType(j, __envelope);
        }
    }
    
    @Override
    public java.lang.Object getProperty(int propertyIndex) {
        // Only index 0 is returned as-is even when null; indexes 1 and 2 give the NullSkip marker
        // when their field is null, and any other index gives null.
        if(propertyIndex==0)
        {
            return this.Status;
        }
        if(propertyIndex==1)
        {
            return this.Context!=null?this.Context:SoapPrimitive.NullSkip;
        }
        if(propertyIndex==2)
        {
            return this.HEADLINEML!=null?this.HEADLINEML:SoapPrimitive.NullSkip;
        }
        return null;
    }
    
    @Override
    public int getPropertyCount() {
        // Must match the indexes 0 to 2 handled by getProperty and getPropertyInfo.
        return 3;
    }
    
    @Override
    public void getPropertyInfo(int propertyIndex, Hashtable arg1, PropertyInfo info) {
        if(propertyIndex==0)
        {
            info.type = Status.class;
            info.name = "Status";
            info.namespace = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
        }
        if(propertyIndex==1)
        {
            info.type = Context.class;
            info.name = "Context";
            info.namespace = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
        }
        if(propertyIndex==2)
        {
            // Declared as a vector type so the list is written as repeated items rather than as
            // one object.
            info.type = PropertyInfo.VECTOR_CLASS;
            info.name = "HEADLINEML";
            info.namespace = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
        }
    }
    
    /**
     * Ignores its input, so fields are set only by the constructor or by direct assignment.
     */
    @Override
    public void setProperty(int arg0, java.lang.Object arg1) {
    }
    
    @Override
    public String getInnerText() {
        return null;
    }
    
    @Override
    public void setInnerText(String s) {
    }
    
}
