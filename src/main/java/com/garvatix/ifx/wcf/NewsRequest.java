/*
 * Holds the parameters of a news query and moves them between a parsed SOAP node and the ordered
 * property and attribute slots that the ksoap2 serializer walks. The parsing constructor looks up
 * each known child element by name. It accepts either SoapPrimitive text, which it parses into an
 * Integer, Boolean, Date or enum, or a value that is already typed. It then gathers every repeated
 * Filter child and reads the maxCountWorkAround attribute. getPropertyCount, getProperty and
 * getPropertyInfo must agree on one index layout: 0 TimeOut, 1 MaxCount, 2 MaxCountPerFilter, 3
 * StartTime, 4 EndTime, 5 Direction, then one Filter per index from 6 upward.
 */
package com.garvatix.ifx.wcf;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.AttributeInfo;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

public class NewsRequest extends AttributeContainer implements KvmSerializable   
{
    /**
     * Starts empty, so a fresh instance reports 6 properties; the parsing constructor replaces the
     * list only when the node has at least one Filter child.
     */
    public   java.util.ArrayList<Filter> Filter = new java.util.ArrayList<Filter>();
    public Integer TimeOut;
    public Integer MaxCount;
    public Boolean MaxCountPerFilter;
    public java.util.Date StartTime;
    public java.util.Date EndTime;
    /**
     * Read from and written as the element named "Direction".
     */
    public com.garvatix.ifx.wcf.Enums.Direction Direction_2;
    /**
     * Travels as an XML attribute rather than a child element, so it sits in attribute slot 0 and
     * not in the property indexes.
     */
    public Boolean maxCountWorkAround;
 
    public NewsRequest ()
    {
    }

    /**
     * soap must be both a SoapObject and an AttributeContainer, or the casts throw
     * ClassCastException; a null soap returns with all fields null and Filter empty. Fields whose
     * elements are absent keep their defaults.
     */
    public NewsRequest (Object soap ,ExtendedSoapSerializationEnvelope envelope)

    {
        if (soap == null)
            return;
        AttributeContainer inst = (AttributeContainer) soap;
               SoapObject node;
                node = (SoapObject)soap;
            if (node.hasProperty("TimeOut"))
            {
                Object obj = node.getProperty("TimeOut");
                // The exact-class test means a SoapPrimitive subclass does not match here, and
                // since it is not an Integer either, TimeOut stays null.
                if (obj!=null && obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString()!=null)
                    {
                        // Integer.parseInt throws NumberFormatException on non-numeric text such
                        // as an empty element, which aborts the whole constructor.
                        TimeOut = Integer.parseInt(j.toString());
                    }
                }
                else if (obj!= null && obj instanceof Integer){
                    TimeOut = (Integer) obj;
                }
            }
            if (node.hasProperty("MaxCount"))
            {
                Object obj = node.getProperty("MaxCount");
                if (obj!=null && obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString()!=null)
                    {
                        MaxCount = Integer.parseInt(j.toString());
                    }
                }
                else if (obj!= null && obj instanceof Integer){
                MaxCount = (Integer) obj;
                }
            }
            if (node.hasProperty("MaxCountPerFilter"))
            {
                Object obj = node.getProperty("MaxCountPerFilter");
                if (obj!=null && obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString()!=null)
                    {
                        // Boolean.valueOf gives true only for "true" in any letter case; any other
                        // text, including "1", yields false.
                        MaxCountPerFilter = Boolean.valueOf(j.toString());
                    }
                }
                else if (obj!= null && obj instanceof Boolean){
                MaxCountPerFilter = (Boolean) obj;
                }
            }
            if (node.hasProperty("StartTime"))
            {
                Object obj = node.getProperty("StartTime");
                if (obj!=null && obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString()!=null)
                    {
                        // Date text is converted by Helper.ConvertFromWebService, the counterpart
                        // of the Helper.getDateTimeFormat used when writing.
                        StartTime = Helper.ConvertFromWebService(j.toString());
                    }
                }
                else if (obj!= null && obj instanceof java.util.Date){
                StartTime = (java.util.Date) obj;
                }
            }
            if (node.hasProperty("EndTime"))
            {
                Object obj = node.getProperty("EndTime");
                if (obj!=null && obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString()!=null)
                    {
                        EndTime = Helper.ConvertFromWebService(j.toString());
                    }
                }
                else if (obj!= null && obj instanceof java.util.Date){
                EndTime = (java.util.Date) obj;
                }
            }
            if (node.hasProperty("Direction"))
            {
                Object obj = node.getProperty("Direction");
                if (obj!=null && obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString()!=null)
                    {
                        // Text is mapped to the enum through Enums.Direction.fromString.
                        Direction_2 = Enums.Direction.fromString(j.toString());
                    }
                }
                else if (obj!= null && obj instanceof com.garvatix.ifx.wcf.Enums.Direction){
                Direction_2 = (com.garvatix.ifx.wcf.Enums.Direction) obj;
                }
            }
            if (node.hasProperty("Filter"))
            {
                // Filter elements are repeated siblings; collect every one of them
                int size = node.getPropertyCount();
                Filter = new java.util.ArrayList<Filter>();
                // Walks every child of the node, not only the Filters, and keeps those named
                // Filter in document order, skipping null values. For example, children TimeOut,
                // Filter, Filter give size 3 and a list of two Filters, each converted by
                // envelope.get.
                for (int i1 = 0; i1 < size; i1++)
                {
                    PropertyInfo info2 = new PropertyInfo();
                    node.getPropertyInfo(i1, info2);
                    if (info2.getValue() != null)
                    {
                        if(info2.name.equals("Filter")){
                            Filter j = (Filter) envelope.get(info2.getValue(), Filter.class);
                            Filter.add(j);
                        }
                    }
                }
            }
            if (inst.hasAttribute("maxCountWorkAround"))
            {
                Object obj = inst.getAttribute("maxCountWorkAround");
                if (obj!= null){
                    // Attribute text goes through Boolean.valueOf, so anything other than "true"
                    // in any case becomes false.
                    maxCountWorkAround = Boolean.valueOf(obj.toString());
                }
            }
    }

    /**
     * Null fields return the SoapPrimitive.NullSkip marker instead of null. Dates are formatted to
     * text, and Direction uses its toString, which matches the STRING_CLASS types declared in
     * getPropertyInfo. With two filters, index 7 returns Filter.get(1); an index past the end
     * returns null.
     */
    @Override
    public Object getProperty(int propertyIndex) {
               if (propertyIndex == 0)
               {
                   return TimeOut!=null? TimeOut: SoapPrimitive.NullSkip;
               }
               if (propertyIndex == 1)
               {
                   return MaxCount!=null? MaxCount: SoapPrimitive.NullSkip;
               }
               if (propertyIndex == 2)
               {
                   return MaxCountPerFilter!=null? MaxCountPerFilter: SoapPrimitive.NullSkip;
               }
               if (propertyIndex == 3)
               {
                   return StartTime!=null? Helper.getDateTimeFormat().format(StartTime): SoapPrimitive.NullSkip;
               }
               if (propertyIndex == 4)
               {
                   return EndTime!=null? Helper.getDateTimeFormat().format(EndTime): SoapPrimitive.NullSkip;
               }
               if (propertyIndex == 5)
               {
                   return Direction_2!=null? Direction_2.toString(): SoapPrimitive.NullSkip;
               }
               if(propertyIndex >= 6 && propertyIndex < Filter.size()+6){
                   return Filter.get(propertyIndex-6);
               }
               return null;
    }

    @Override
    public int getPropertyCount() {
               // Six fixed slots plus one per filter: three filters give 9, occupying indexes 6 to
               // 8.
               return 6+Filter.size();
    }

    /**
     * Supplies the name, namespace and declared type for each index of getProperty; arg1 is
     * ignored. Dates and Direction are declared as strings because getProperty hands them over
     * already converted to text.
     */
    @Override
    public void getPropertyInfo(int propertyIndex, java.util.Hashtable arg1, PropertyInfo info) {
               if (propertyIndex == 0)
               {
                   info.type = PropertyInfo.INTEGER_CLASS;
                   info.name = "TimeOut";
                   info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
               }
               if (propertyIndex == 1)
               {
                   info.type = PropertyInfo.INTEGER_CLASS;
                   info.name = "MaxCount";
                   info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
               }
               if (propertyIndex == 2)
               {
                   info.type = PropertyInfo.BOOLEAN_CLASS;
                   info.name = "MaxCountPerFilter";
                   info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
               }
               if (propertyIndex == 3)
               {
                   info.type = PropertyInfo.STRING_CLASS;
                   info.name = "StartTime";
                   info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
               }
               if (propertyIndex == 4)
               {
                   info.type = PropertyInfo.STRING_CLASS;
                   info.name = "EndTime";
                   info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
               }
               if (propertyIndex == 5)
               {
                   info.type = PropertyInfo.STRING_CLASS;
                   info.name = "Direction";
                   info.namespace= "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
               }
               if (propertyIndex >= 6 && propertyIndex <=Filter.size()+6)
               {
                   info.type = Filter.class;
                   info.name = "Filter";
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
        // Only maxCountWorkAround is exposed as an attribute.
        return 1;
    }

    @Override
    public void getAttributeInfo(int attributePosition, AttributeInfo attributeInfo) {
        if (attributePosition == 0)
        {
            attributeInfo.name="maxCountWorkAround";
            attributeInfo.namespace= "";
            // When the flag is null no value is set, so attributeInfo carries only the name and an
            // empty namespace.
            if(maxCountWorkAround!=null){
                attributeInfo.setValue(maxCountWorkAround);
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
