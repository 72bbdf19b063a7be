/*
 * Wraps a NewsRequest as the single HeadlineMLRequest body element and adds an optional characters
 * attribute. The parsing constructor takes a node that is both a SoapObject and an
 * AttributeContainer. It hands the nested element to envelope.get for conversion and turns the
 * attribute text into an Enums.CharactersType through fromString. When serializing, property slot
 * 0 holds the NewsRequest and attribute slot 0 holds characters; setProperty and setAttribute do
 * nothing, so values are supplied by assigning the public fields.
 */
package com.garvatix.ifx.wcf;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.AttributeInfo;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;

public class RetrieveHeadlineML_Request_1 extends AttributeContainer implements KvmSerializable   
{
 
    public NewsRequest HeadlineMLRequest;
    public Enums.CharactersType characters;
    public RetrieveHeadlineML_Request_1 ()
    { 
    }

    /**
     * A null soap leaves both fields null; a node that is not both a SoapObject and an
     * AttributeContainer throws ClassCastException.
     */
    public RetrieveHeadlineML_Request_1 (Object soap ,ExtendedSoapSerializationEnvelope envelope)

    {
        if (soap == null)
            return;
        AttributeContainer inst = (AttributeContainer) soap;
               SoapObject node;
                node = (SoapObject)soap;
            if (node.hasProperty("HeadlineMLRequest"))
            {
                    // envelope.get converts the raw child node into a NewsRequest.
                    HeadlineMLRequest = (NewsRequest)
                    envelope.get(node.getProperty("HeadlineMLRequest"), NewsRequest.class);
            }
            if (inst.hasAttribute("characters"))
            {
                Object obj = inst.getAttribute("characters");
                if (obj!= null){
                    // The attribute's text form is passed to fromString; an absent attribute
                    // leaves characters null.
                    characters = Enums.CharactersType.fromString(obj.toString());
                }
            }
    }

    @Override
    public Object getProperty(int propertyIndex) {
               // Only index 0 exists; any other index returns null.
               if (propertyIndex == 0)
               {
                   return (Object) this.HeadlineMLRequest;
               }
               return null;
    }

    @Override
    public int getPropertyCount() {
               // Fixed at one, matching the single body element.
               return 1;
    }

    @Override
    public void getPropertyInfo(int propertyIndex, java.util.Hashtable arg1, PropertyInfo info) {
               if (propertyIndex == 0)
               {
                   info.type = NewsRequest.class;
                   info.name = "HeadlineMLRequest";
                   info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
               }
    }

    @Override
    public void setProperty(int arg0, Object arg1) {
    }

    @Override
    public String getInnerText() {
        return null;
    }

    @Override
    public void setInnerText(String s) {
    }

    @Override
    public int getAttributeCount() {
        return 1;
    }

    @Override
    public void getAttributeInfo(int attributePosition, AttributeInfo attributeInfo) {
               if (attributePosition == 0)
               {
                   attributeInfo.name  = "characters";
                   attributeInfo.namespace= "";
                   // With characters null no value is set, so the attribute info carries only its
                   // name.
                   if(characters!=null){
                       attributeInfo.setValue(characters);
                   }
               }
    }

    @Override
    public void setAttribute(AttributeInfo attributeInfo) {
    }

    @Override
    public void getAttribute(int attributePosition, AttributeInfo attributeInfo) {
    }
}
