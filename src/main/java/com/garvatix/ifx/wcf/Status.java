/*
 * Carries a status message enum and a numeric status code, read from a parsed SOAP node and
 * written back as two ordered properties. Each element is accepted either as SoapPrimitive text,
 * parsed with Enums.StatusMsg.fromString or Integer.parseInt, or as a value that is already typed.
 * getProperty and getPropertyInfo share one layout: index 0 is StatusMsg, sent as a string, and
 * index 1 is StatusCode, sent as an integer.
 */
package com.garvatix.ifx.wcf;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

public class Status extends AttributeContainer implements KvmSerializable   
{
    /**
     * Defaults to ACCESS_DENIED, so a node with no StatusMsg element, or one in neither accepted
     * form, reads as that value rather than null.
     */
    public com.garvatix.ifx.wcf.Enums.StatusMsg StatusMsg_2 = com.garvatix.ifx.wcf.Enums.StatusMsg.ACCESS_DENIED;
    /**
     * Unlike the message, the code has no default and stays null when absent.
     */
    public Integer StatusCode;
    public Status ()
    {

    }
    /**
     * A null soap keeps the defaults: ACCESS_DENIED and a null code.
     */
    public Status (Object soap ,ExtendedSoapSerializationEnvelope envelope)

    {
        if (soap == null)
            return;
        SoapObject node;
        node = (SoapObject)soap;
        if (node.hasProperty("StatusMsg"))
        {
            Object obj = node.getProperty("StatusMsg");
            // The exact-class test excludes SoapPrimitive subclasses, which are then left at the
            // default.
            if (obj!=null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                if(j.toString()!=null)
                {
                    StatusMsg_2 = Enums.StatusMsg.fromString(j.toString());
                }
            }
            else if (obj!= null && obj instanceof com.garvatix.ifx.wcf.Enums.StatusMsg){
            StatusMsg_2 = (com.garvatix.ifx.wcf.Enums.StatusMsg) obj;
            }
        }
        if (node.hasProperty("StatusCode"))
        {
            Object obj = node.getProperty("StatusCode");
            if (obj!=null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
                if(j.toString()!=null)
                {
                    // Non-numeric text makes Integer.parseInt throw NumberFormatException, which
                    // fails the whole constructor.
                    StatusCode = Integer.parseInt(j.toString());
                }
            }
            else if (obj!= null && obj instanceof Integer){
            StatusCode = (Integer) obj;
            }
        }
    }


    @Override
    public Object getProperty(int propertyIndex) {
        if (propertyIndex == 0)
        {
            // The enum goes out as its toString text, matching the STRING_CLASS type declared for
            // index 0; NullSkip applies only if the field was set to null explicitly.
            return StatusMsg_2!=null?StatusMsg_2.toString(): SoapPrimitive.NullSkip;
        }
        if (propertyIndex == 1)
        {
            // A missing code is sent as the NullNilElement marker, whereas a null message uses
            // NullSkip.
            return StatusCode!=null? StatusCode: SoapPrimitive.NullNilElement;
        }
        return null;
    }

    @Override
    public int getPropertyCount() {
        return 2;
    }

    @Override
    public void getPropertyInfo(int propertyIndex, java.util.Hashtable arg1, PropertyInfo info) {
        // Index 0 is declared as a string because getProperty hands over the enum already as text.
        if (propertyIndex == 0)
        {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "StatusMsg";
            info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
        }
        if (propertyIndex == 1)
        {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "StatusCode";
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
}
