/*
 * Builds a request with an optional TimeOut and a list of story ids, either parsed from a
 * SoapObject or filled in by the caller, and exposes it to the envelope as a flat property list.
 * Index 0 is always TimeOut and indices 1 to n map to StoryId entries, so getPropertyCount returns
 * one more than the number of ids.
 */
package com.garvatix.ifx.wcf;

import java.util.ArrayList;
import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

public class StoryRequest extends AttributeContainer implements KvmSerializable
{
    
    /**
     * Null means absent; getProperty then reports SoapPrimitive.NullSkip for index 0.
     */
    private Integer TimeOut;
    public ArrayList<String> StoryId = new ArrayList<String>();
    
    public StoryRequest()
    {
    }
    
    public StoryRequest(Object paramSoapObject, ExtendedSoapSerializationEnvelope envelope)
    {
        if (paramSoapObject == null)
            return;        
        
        SoapObject so = (SoapObject)(AttributeContainer)paramSoapObject;
        
        if (so.hasProperty("TimeOut"))
        {
            Object obj = so.getProperty("TimeOut");
            // TimeOut may arrive as SoapPrimitive text or already as an Integer. The text is
            // parsed with Integer.parseInt, which throws NumberFormatException on non-numeric
            // text. Any other type leaves TimeOut null.
            if (obj != null && obj.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j =(SoapPrimitive) obj;
                if(j.toString() != null)
                    TimeOut =  Integer.parseInt(j.toString());
                
            }else if (obj != null && obj instanceof Integer){
                TimeOut = (Integer)obj;
            }
        }
        if (so.hasProperty("StoryId"))
        {
            // StoryId repeats as sibling elements, so every property is scanned and each non-null
            // one named StoryId is appended in document order. For properties TimeOut, StoryId
            // "a", StoryId "b", the list becomes [a, b].
            int size = so.getPropertyCount();
            StoryId = new ArrayList<String>();
            for(int i = 0; i < size; i++)
            {
                PropertyInfo pi = new PropertyInfo();
                so.getPropertyInfo(i, pi);
                if(pi.getValue() != null && pi.name.equals("StoryId"))
                {
                    String main = pi.getValue().toString();
                    StoryId.add(main);
                }
            }
        }
    }
    
    public Object getProperty(int paramInt)
    {
        Object object = null;
        if (paramInt == 0)
        {
            object = TimeOut;
            if (object == null)
                object = SoapPrimitive.NullSkip;
        }
        
        // Shifts the index by one to skip TimeOut: with two ids the count is 3, and index 2
        // returns StoryId.get(1).
        if(paramInt >= 1 && paramInt < StoryId.size()+1)
        {
            object = StoryId.get(paramInt -1);
        }
        
        return object;
    }
    
    public int getPropertyCount()
    {
        // The count grows with the list, so adding ids to the public StoryId list before
        // serializing is enough to send them.
        return 1+ StoryId.size();
        
    }
    
    public void getPropertyInfo(int paramInt, Hashtable paramHashtable, PropertyInfo paramPropertyInfo)
    {
        if (paramInt == 0)
        {
            paramPropertyInfo.type = PropertyInfo.INTEGER_CLASS;
            paramPropertyInfo.name = "TimeOut";
            paramPropertyInfo.namespace = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
        }
        if(paramInt >= 1 && paramInt <= StoryId.size()+1)
        {
            paramPropertyInfo.type = PropertyInfo.STRING_CLASS;
            paramPropertyInfo.name = "StoryId";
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
    
    public void setProperty(int paramInt, Object paramObject)
    {
        
    }
    
}
