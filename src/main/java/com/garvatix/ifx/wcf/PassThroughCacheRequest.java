/*
 * Extends CacheRequest with one extra PassThrough element, a NoData value placed after every
 * inherited property. The parsing constructor lets CacheRequest read the shared fields first, then
 * converts the PassThrough child through envelope.get. The extra slot's index is taken from
 * super.getPropertyCount(), so it shifts automatically if the base class's count changes.
 */
package com.garvatix.ifx.wcf;

import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;

public class PassThroughCacheRequest extends CacheRequest implements KvmSerializable   
{
    public NoData PassThrough;
    public PassThroughCacheRequest ()
    {
    }

    public PassThroughCacheRequest (Object soap ,ExtendedSoapSerializationEnvelope envelope)
    {
        // The super call must come first, so CacheRequest also receives a null soap before this
        // class's null check runs.
        super(soap, envelope);
        if (soap == null)
            return;

        SoapObject node;
        node = (SoapObject)soap;

        if (node.hasProperty("PassThrough"))
        {
            PassThrough = (NoData)
            envelope.get(node.getProperty("PassThrough"), NoData.class);
        }
    }

    // PassThrough follows the properties of CacheRequest
    @Override
    public Object getProperty(int propertyIndex) {
               // Example: if CacheRequest reports 3 properties, index 3 returns PassThrough and
               // indexes 0 to 2 are answered by the base class.
               if (propertyIndex == super.getPropertyCount())
               {
                   return this.PassThrough;
               }
               return super.getProperty(propertyIndex);
    }

    @Override
    public int getPropertyCount() {
               // One slot more than the base class, for PassThrough.
               return super.getPropertyCount() + 1;
    }

    @Override
    public void getPropertyInfo(int propertyIndex, java.util.Hashtable arg1, PropertyInfo info) {
               // For the PassThrough index the fields are filled here, and super.getPropertyInfo
               // is still called afterwards with that same index.
               if (propertyIndex == super.getPropertyCount())
               {
                   info.type = NoData.class;
                   info.name = "PassThrough";
                   info.namespace= "http://www.reuters.com/ns/2008/03/01/webservices/rkd/Cache_1";
               }
               super.getPropertyInfo(propertyIndex, arg1, info);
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
