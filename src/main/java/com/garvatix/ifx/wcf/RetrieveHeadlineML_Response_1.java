/*
 * Holds the reply to a headline request. HeadlineMLResponse is read from the body node, and
 * CacheResponse is read from a SOAP header that Helper.findOutHeader locates in the envelope. Both
 * are converted by envelope.get. When serializing, slot 0 is the body response and slot 1 is the
 * cache response; a missing cache response becomes the SoapPrimitive.NullNilElement marker.
 */
package com.garvatix.ifx.wcf;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

public class RetrieveHeadlineML_Response_1 extends AttributeContainer implements KvmSerializable   
{
    public HeadlineMLResponse HeadlineMLResponse;
    public CacheResponse CacheResponse;
    public RetrieveHeadlineML_Response_1 ()
    {
    }

    /**
     * A null soap leaves both fields null; a missing body element or header leaves only that field
     * null.
     */
    public RetrieveHeadlineML_Response_1 (Object soap ,ExtendedSoapSerializationEnvelope envelope)

    {
        if (soap == null)
            return;
        SoapObject node;
        node = (SoapObject)soap;
        if (node.hasProperty("HeadlineMLResponse"))
        {
                HeadlineMLResponse = (HeadlineMLResponse)
                envelope.get(node.getProperty("HeadlineMLResponse"), HeadlineMLResponse.class);
        }
        // CacheResponse is carried in the SOAP header, not the body
        if (Helper.findOutHeader("CacheResponse", envelope) != null)
        {
            // The header lookup is repeated to fetch the element, and node is reused for the
            // header. This is done only after the body field has been read, because the body node
            // is not needed again.
            node = (SoapObject)envelope.GetHeader(Helper.findOutHeader("CacheResponse", envelope));
            CacheResponse = (CacheResponse)
            envelope.get(node, CacheResponse.class);
        }
    }

    @Override
    public Object getProperty(int propertyIndex) {
               if (propertyIndex == 0)
               {
                   return this.HeadlineMLResponse;
               }
               if (propertyIndex == 1)
               {
                   // A missing cache response is sent as the NullNilElement marker, not as a plain
                   // null.
                   return CacheResponse!=null? CacheResponse: SoapPrimitive.NullNilElement;
               }
               return null;
    }

    @Override
    public int getPropertyCount() {
               return 2;
    }

    @Override
    public void getPropertyInfo(int propertyIndex, java.util.Hashtable arg1, PropertyInfo info) {
               // The two slots declare different namespaces: the body response uses the news
               // namespace and the cache response uses the cache namespace.
               if (propertyIndex == 0)
               {
                   info.type = HeadlineMLResponse.class;
                   info.name = "HeadlineMLResponse";
                   info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
               }
               if (propertyIndex == 1)
               {
                   info.type = CacheResponse.class;
                   info.name = "CacheResponse";
                   info.namespace= "http://www.reuters.com/ns/2008/03/01/webservices/rkd/Cache_1";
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

 
}
