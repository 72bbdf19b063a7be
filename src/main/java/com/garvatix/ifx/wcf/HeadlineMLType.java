/*
 * Keeps a list of headline items that is filled from a parsed SOAP object and exposed to the
 * serializer with one indexed property per list entry.
 */
package com.garvatix.ifx.wcf;

import java.util.Hashtable;
import java.util.Vector;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;

public class HeadlineMLType extends Vector<HeadlineMLType_HL> implements KvmSerializable
{
	HeadlineMLType()
	{
	}
	
	/**
	 * A null input leaves the list empty; otherwise every child is visited in order and converted
	 * through the envelope.
	 */
	HeadlineMLType(java.lang.Object inObj, ExtendedSoapSerializationEnvelope __envelope)
	{
		if (inObj == null)
			return;
		SoapObject soapObject = (SoapObject)inObj;
		int size = soapObject.getPropertyCount();
		for (int i0=0;i0< size;i0++)
		{
			java.lang.Object obj = soapObject.getProperty(i0);
			// Children that are not AttributeContainers are skipped, so the list can end up
			// shorter than the source's property count.
			if (obj!=null && obj instanceof AttributeContainer)
				this.add((HeadlineMLType_HL)__envelope.get((AttributeContainer)soapObject.getProperty(i0), HeadlineMLType_HL.class));
		}
	}
	
	 @Override
	    public java.lang.Object getProperty(int index) {
	        // A null entry is written as a nil element instead of being dropped, so later entries
	        // keep their positions.
	        return this.get(index) != null?this.get(index):SoapPrimitive.NullNilElement;
	    }
	    
	    @Override
	    public int getPropertyCount() {
	        return this.size();
	    }
	
	@Override
	public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
		// The index is ignored: every entry is described with the same name, type and namespace.
		info.name = "HL";
        info.type = HeadlineMLType_HL.class; 
        info.namespace = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml";
	}
	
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
