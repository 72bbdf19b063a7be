/*
 * Maps one record between a SOAP SoapObject and twenty typed public fields through the ksoap2
 * KvmSerializable contract. The deserializing constructor looks up each field by element name and
 * accepts either a SoapPrimitive, whose text is parsed into the field's type, or a value that
 * already has that type. Serializing works by index: getPropertyCount reports 20, and getProperty
 * and getPropertyInfo map indexes 0 to 19 to the same field order. Enums are written as their
 * toString text and dates are formatted through Helper. Fields missing from the input keep their
 * declared defaults.
 */
package com.garvatix.ifx.wcf;

import java.util.Date;
import java.util.Hashtable;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

public class HL extends AttributeContainer implements KvmSerializable
{
	public HL()
	{		
	}

	/**
	 * With a null obj every field keeps its initializer, for example RE 0, ST_2 Usable and TY_2
	 * story. Each block below follows the same pattern. Adding a field means adding a block here
	 * plus matching entries at one shared index in getProperty and getPropertyInfo, and raising
	 * getPropertyCount.
	 */
	public HL(Object obj, ExtendedSoapSerializationEnvelope envelope)
	{                        
        if (obj == null)
        {
            return;
        }
        // The cast chain requires obj to be a SoapObject; any other type throws ClassCastException
        // before any field is set.
        AttributeContainer inObj = (AttributeContainer)obj;
        SoapObject soapObject = (SoapObject) inObj;
        if (soapObject.hasProperty("ID"))
        {
            Object obj0 = soapObject.getProperty("ID");
            // getClass().equals demands exactly SoapPrimitive, so a subclass instance matches
            // neither branch and leaves ID unset. The toString null check keeps the previous value
            // when the primitive carries no value.
            if (obj0!=null && obj0.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j = (SoapPrimitive) obj0;
                if(j.toString()!=null)
                {                        
                    this.ID = j.toString();
                }
            }
            else if (obj0 != null && obj0 instanceof String)
            {
                // Covers a value that the envelope has already turned into a String.
                this.ID = (String)obj0;
            }
        }
        if (soapObject.hasProperty("RE"))
        {
            Object obj0 = soapObject.getProperty("RE");
            if (obj0!=null && obj0.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j = (SoapPrimitive) obj0;
                if(j.toString()!=null)
                {                        
                    // Integer.parseInt throws NumberFormatException on text such as "abc" or
                    // "1.5", which aborts the whole constructor. Text "3" gives RE 3.
                    this.RE = Integer.parseInt(j.toString());
                }
            }
            else if (obj0 != null && obj0 instanceof Integer)
            {
                // An Integer that is already converted is stored as is, without parsing.
                this.RE = (Integer)obj0;
            }
        }
        if (soapObject.hasProperty("ST"))
        {
            Object obj0 = soapObject.getProperty("ST");
            if (obj0!=null && obj0.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j = (SoapPrimitive) obj0;
                if(j.toString()!=null)
                {                        
                    // The element is named ST but fills field ST_2 through Enums.ST.fromString.
                    // ST_2 keeps its Usable default when the element is missing or holds neither a
                    // primitive nor an Enums.ST.
                    this.ST_2 = Enums.ST.fromString(j.toString());
                }
            }
            else if (obj0 != null && obj0 instanceof Enums.ST)
            {
                this.ST_2 = (Enums.ST)obj0;
            }
        }
        if (soapObject.hasProperty("CT"))
        {
            Object obj0 = soapObject.getProperty("CT");
            if (obj0!=null && obj0.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j = (SoapPrimitive) obj0;
                if(j.toString()!=null)
                {                        
                    // Helper.ConvertFromWebService turns the wire text into a Date, and RT and LT
                    // use the same conversion. getProperty reverses it with
                    // Helper.getDateTimeFormat, so the two must stay matched for a date to survive
                    // a round trip.
                    this.CT = Helper.ConvertFromWebService(j.toString());
                }
            }
            else if (obj0 != null && obj0 instanceof Date)
            {
                // A Date already built by the envelope is stored without conversion.
                this.CT = (Date)obj0;
            }
        }
        if (soapObject.hasProperty("RT"))
        {
            Object obj0 = soapObject.getProperty("RT");
            if (obj0!=null && obj0.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j = (SoapPrimitive) obj0;
                if(j.toString()!=null)
                {                        
                    this.RT = Helper.ConvertFromWebService(j.toString());
                }
            }
            else if (obj0 != null && obj0 instanceof Date)
            {
                this.RT = (Date)obj0;
            }
        }
        if (soapObject.hasProperty("LT"))
        {
            Object obj0 = soapObject.getProperty("LT");
            if (obj0!=null && obj0.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j = (SoapPrimitive) obj0;
                if(j.toString()!=null)
                {                        
                    this.LT = Helper.ConvertFromWebService(j.toString());
                }
            }
            else if (obj0 != null && obj0 instanceof Date)
            {
                this.LT = (Date)obj0;
            }
        }
        // String fields such as PR, AT, LN and HT take the primitive's text verbatim, with no
        // trimming or checking.
        if (soapObject.hasProperty("PR"))
        {
            Object obj0 = soapObject.getProperty("PR");
            if (obj0!=null && obj0.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j = (SoapPrimitive) obj0;
                if(j.toString()!=null)
                {                        
                    this.PR = j.toString();
                }
            }
            else if (obj0 != null && obj0 instanceof String)
            {
                this.PR = (String)obj0;
            }
        }
        if (soapObject.hasProperty("AT"))
        {
            Object obj0 = soapObject.getProperty("AT");
            if (obj0!=null && obj0.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j = (SoapPrimitive) obj0;
                if(j.toString()!=null)
                {                        
                    this.AT = j.toString();
              }
            }
            else if (obj0 != null && obj0 instanceof String)
            {
                this.AT = (String)obj0;
            }
        }
        // Element UR fills field UR_2 through Enums.UR.fromString. Without the element, the
        // default Enums.UR._1 remains.
        if (soapObject.hasProperty("UR"))
        {
            Object obj0 = soapObject.getProperty("UR");
            if (obj0!=null && obj0.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j = (SoapPrimitive) obj0;
                if(j.toString()!=null)
                {                        
                    this.UR_2 = Enums.UR.fromString(j.toString());
                }
            }
            else if (obj0 != null && obj0 instanceof Enums.UR)
            {
                this.UR_2 = (Enums.UR)obj0;
            }
        }
        if (soapObject.hasProperty("LN"))
        {
            Object obj0 = soapObject.getProperty("LN");
            if (obj0!=null && obj0.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j = (SoapPrimitive) obj0;
                if(j.toString()!=null)
                {                        
                    this.LN = j.toString();
                }
            }
            else if (obj0 != null && obj0 instanceof String)
            {
                this.LN = (String)obj0;
            }
        }
        if (soapObject.hasProperty("HT"))
        {
            Object obj0 = soapObject.getProperty("HT");
            if (obj0!=null && obj0.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j = (SoapPrimitive) obj0;
                if(j.toString()!=null)
                {                        
                    this.HT = j.toString();
                }
            }
            else if (obj0 != null && obj0 instanceof String)
            {
                this.HT = (String)obj0;
            }
        }
        // Element TY fills field TY_2 in the same way, and the default story remains when the
        // element is absent.
        if (soapObject.hasProperty("TY"))
        {
            Object obj0 = soapObject.getProperty("TY");
            if (obj0!=null && obj0.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j = (SoapPrimitive) obj0;
                if(j.toString()!=null)
                {                        
                    this.TY_2 = Enums.TY.fromString(j.toString());
                }
            }
            else if (obj0 != null && obj0 instanceof Enums.TY)
            {
                this.TY_2 = (Enums.TY)obj0;
            }
        }
        if (soapObject.hasProperty("PE"))
        {
            Object obj0 = soapObject.getProperty("PE");
            if (obj0!=null && obj0.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j = (SoapPrimitive) obj0;
                if(j.toString()!=null)
                {                        
                    this.PE = j.toString();
                }
            }
            else if (obj0 != null && obj0 instanceof String)
            {
                this.PE = (String)obj0;
            }
        }
        // Read independently of PE, so both may be set on the same record.
        if (soapObject.hasProperty("STORY_PE"))
        {
            Object obj0 = soapObject.getProperty("STORY_PE");
            if (obj0!=null && obj0.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j = (SoapPrimitive) obj0;
                if(j.toString()!=null)
                {                        
                    this.STORY_PE = j.toString();
                }
            }
            else if (obj0 != null && obj0 instanceof String)
            {
                this.STORY_PE = (String)obj0;
            }
        }
        if (soapObject.hasProperty("CO"))
        {
            Object obj0 = soapObject.getProperty("CO");
            if (obj0!=null && obj0.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j = (SoapPrimitive) obj0;
                if(j.toString()!=null)
                {                        
                    this.CO = j.toString();
                }
            }
            else if (obj0 != null && obj0 instanceof String)
            {
                this.CO = (String)obj0;
            }
        }
        if (soapObject.hasProperty("TO"))
        {
            Object obj0 = soapObject.getProperty("TO");
            if (obj0!=null && obj0.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j = (SoapPrimitive) obj0;
                if(j.toString()!=null)
                {                        
                    this.TO = j.toString();
                }
            }
            else if (obj0 != null && obj0 instanceof String)
            {
                this.TO = (String)obj0;
            }
        }
        if (soapObject.hasProperty("NI"))
        {
            Object obj0 = soapObject.getProperty("NI");
            if (obj0!=null && obj0.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j = (SoapPrimitive) obj0;
                if(j.toString()!=null)
                {                        
                    this.NI = j.toString();
                }
            }
            else if (obj0 != null && obj0 instanceof String)
            {
                this.NI = (String)obj0;
            }
        }
        // Parsed like RE, with the same NumberFormatException risk. TN has no default, so it stays
        // null when the element is absent, and getProperty then returns NullSkip for it.
        if (soapObject.hasProperty("TN"))
        {
            Object obj0 = soapObject.getProperty("TN");
            if (obj0!=null && obj0.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j = (SoapPrimitive) obj0;
                if(j.toString()!=null)
                {                        
                    this.TN = Integer.parseInt(j.toString());
                }
            }
            else if (obj0 != null && obj0 instanceof Integer)
            {
                this.TN = (Integer)obj0;
            }
        }
        if (soapObject.hasProperty("TE"))
        {
            Object obj0 = soapObject.getProperty("TE");
            if (obj0!=null && obj0.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j = (SoapPrimitive) obj0;
                if(j.toString()!=null)
                {                        
                    this.TE = j.toString();
                }
            }
            else if (obj0 != null && obj0 instanceof String)
            {
                this.TE = (String)obj0;
            }
        }
        // Last of the twenty lookups. Input properties with any name not checked here are ignored.
        if (soapObject.hasProperty("PD"))
        {
            Object obj0 = soapObject.getProperty("PD");
            if (obj0!=null && obj0.getClass().equals(SoapPrimitive.class))
            {
                SoapPrimitive j = (SoapPrimitive) obj0;
                if(j.toString()!=null)
                {                        
                    this.PD = j.toString();
                }
            }
            else if (obj0 != null && obj0 instanceof String)
            {
                this.PD = (String)obj0;
            }
        }
	}
	
	/**
	 * The public fields are the whole state. The constructor fills them and getProperty reads them
	 * directly, with no other accessors.
	 */
	public String ID;
	/**
	 * RE starts at 0 rather than null, so index 1 has a value to return even when the input lacked
	 * RE.
	 */
	public Integer RE = 0;
	public Enums.ST ST_2 = Enums.ST.Usable;
	public Date CT;
	public Date RT;
	public Date LT;
	public String PR;
	public String AT;
	public Enums.UR UR_2 = Enums.UR._1;
	public String LN;
	public String HT;
	public Enums.TY TY_2 = Enums.TY.story;
	public String PE;
	public String STORY_PE;
	public String CO;
	public String TO;
	public String NI;
	public Integer TN;
	public String TE;
	public String PD;

	/**
	 * Indexes 0, 1, 6, 7, 9 and 10 return the field directly, so a null there comes back as null.
	 * The other fields substitute SoapPrimitive.NullSkip when null. A negative index or one of 20
	 * or more returns null.
	 */
	@Override
	public Object getProperty(
		int propertyIndex
		)
	{
	
		if (propertyIndex == 0) 
		{
			return this.ID; 
		}      

		if (propertyIndex == 1) 
		{
			return this.RE; 
		} 
        

		// Enums are returned as their toString text, matching the STRING_CLASS type that
		// getPropertyInfo declares for this index. A non-null value returns early from the else
		// branch.
		if (propertyIndex == 2) 
		{
			Object ret = this.ST_2;
			if (ret == null)
			{
				ret = SoapPrimitive.NullSkip;
			}
			else
			{
				return ret.toString();
			}

			return ret; 
		}      

		// Dates become strings here, which is why getPropertyInfo lists indexes 3 to 5 as
		// STRING_CLASS rather than a date type.
		if (propertyIndex == 3) 
		{
			Object ret = this.CT;
			if (ret == null)
			{
				ret = SoapPrimitive.NullSkip;
			}
			else
			{
				ret = Helper.getDateTimeFormat().format(ret); 
			}
			return ret; 
		}      

		if (propertyIndex == 4) 
		{
			Object ret = this.RT;
			if (ret == null)
			{
				ret = SoapPrimitive.NullSkip;
			}
			else
			{
				ret = Helper.getDateTimeFormat().format(ret); 
			}
			return ret; 
		}      

		if (propertyIndex == 5) 
		{
			Object ret = this.LT;
			if (ret == null)
			{
				ret = SoapPrimitive.NullSkip;
			}
			else
			{
				ret = Helper.getDateTimeFormat().format(ret); 
			}
			return ret; 
		}      

		if (propertyIndex == 6) 
		{
			return this.PR; 
		} 
        

		if (propertyIndex == 7) 
		{
			return this.AT; 
		} 
        

		if (propertyIndex == 8) 
		{
			Object ret = this.UR_2;
			if (ret == null)
			{
				ret = SoapPrimitive.NullSkip;
			}
			else
			{
				return ret.toString();
			}

			return ret; 
		}      

		if (propertyIndex == 9) 
		{
			return this.LN; 
		} 
        

		if (propertyIndex == 10) 
		{
			return this.HT; 
		} 
        

		if (propertyIndex == 11) 
		{
			Object ret = this.TY_2;
			if (ret == null)
			{
				ret = SoapPrimitive.NullSkip;
			}
			else
			{
				return ret.toString();
			}

			return ret; 
		}      

		// From index 12 on, every field uses the NullSkip substitution and returns the stored
		// value unchanged when it is set.
		if (propertyIndex == 12) 
		{
			Object ret = this.PE;
			if (ret == null)
			{
				ret = SoapPrimitive.NullSkip;
			}

			return ret; 
		}      

		if (propertyIndex == 13) 
		{
			Object ret = this.STORY_PE;
			if (ret == null)
			{
				ret = SoapPrimitive.NullSkip;
			}

			return ret; 
		}      

		if (propertyIndex == 14) 
		{
			Object ret = this.CO;
			if (ret == null)
			{
				ret = SoapPrimitive.NullSkip;
			}

			return ret; 
		}      

		if (propertyIndex == 15) 
		{
			Object ret = this.TO;
			if (ret == null)
			{
				ret = SoapPrimitive.NullSkip;
			}

			return ret; 
		}      

		if (propertyIndex == 16) 
		{
			Object ret = this.NI;
			if (ret == null)
			{
				ret = SoapPrimitive.NullSkip;
			}

			return ret; 
		}      

		// TN is returned as an Integer, matching INTEGER_CLASS at index 17 in getPropertyInfo.
		if (propertyIndex == 17) 
		{
			Object ret = this.TN;
			if (ret == null)
			{
				ret = SoapPrimitive.NullSkip;
			}

			return ret; 
		}      

		if (propertyIndex == 18) 
		{
			Object ret = this.TE;
			if (ret == null)
			{
				ret = SoapPrimitive.NullSkip;
			}

			return ret; 
		}      

		if (propertyIndex == 19) 
		{
			Object ret = this.PD;
			if (ret == null)
			{
				ret = SoapPrimitive.NullSkip;
			}

			return ret; 
		}      
    
		return null;
	}

	/**
	 * Fixed at 20 because each field takes exactly one slot. It must equal the number of indexes
	 * handled in getProperty and getPropertyInfo.
	 */
	@Override
	public int getPropertyCount()
	{
		return 20;
	}

	/**
	 * Does nothing. Fields are set only by the SoapObject constructor or by assigning the public
	 * fields directly.
	 */
	@Override
	public void setProperty(
		int arg0, 
		Object arg1	)
	{		
	}

	/**
	 * Describes each index in the same order as getProperty, all under one namespace. Every slot
	 * is STRING_CLASS except RE at 1 and TN at 17, which are INTEGER_CLASS. An index outside 0 to
	 * 19 leaves info untouched.
	 */
	@Override
	public void getPropertyInfo(
		int propertyIndex, 
		@SuppressWarnings("rawtypes") Hashtable arg1, 
		PropertyInfo info
		)
	{
		if (propertyIndex == 0)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "ID";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
		}
		if (propertyIndex == 1)
		{
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "RE";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
		}
		// The element name is ST although the field is ST_2; UR and TY at indexes 8 and 11 follow
		// the same split.
		if (propertyIndex == 2)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "ST";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
		}
		if (propertyIndex == 3)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "CT";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
		}
		if (propertyIndex == 4)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "RT";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
		}
		if (propertyIndex == 5)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "LT";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
		}
		if (propertyIndex == 6)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "PR";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
		}
		if (propertyIndex == 7)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "AT";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
		}
		if (propertyIndex == 8)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "UR";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
		}
		if (propertyIndex == 9)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "LN";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
		}
		if (propertyIndex == 10)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "HT";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
		}
		if (propertyIndex == 11)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "TY";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
		}
		if (propertyIndex == 12)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "PE";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
		}
		if (propertyIndex == 13)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "STORY_PE";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
		}
		if (propertyIndex == 14)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "CO";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
		}
		if (propertyIndex == 15)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "TO";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
		}
		if (propertyIndex == 16)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "NI";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
		}
		if (propertyIndex == 17)
		{
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "TN";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
		}
		if (propertyIndex == 18)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "TE";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
		}
		if (propertyIndex == 19)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "PD";
			info.namespace= "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
		}
	}

	/**
	 * Ignores text content, since the record is carried entirely by its child elements.
	 */
	@Override
	public void setInnerText(
		String s)
	{
		
	}

	@Override
	public String getInnerText() {
		
		return null;
	}

}
