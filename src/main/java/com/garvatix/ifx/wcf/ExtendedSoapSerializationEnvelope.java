/*
 * Extends the ksoap2 serialization envelope for the generated service types by keeping a table
 * that maps "namespace^^localName" keys to classes. On output, writeProperty uses the reverse of
 * that table to add an xsi type attribute when the declared property type alone would not identify
 * the object. On input, GetSoapObject and GetHeader turn kDOM elements into SoapObject or
 * SoapPrimitive values. get then picks a class from the table and calls its (Object,
 * ExtendedSoapSerializationEnvelope) constructor, which may call get again for nested values.
 */
package com.garvatix.ifx.wcf;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Vector;

import org.cityindex.ksoap2.serialization.MarshalFloat;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;
import org.cityindex.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ExtendedSoapSerializationEnvelope extends SoapSerializationEnvelope {
	private static final String TYPE_LABEL="type"; 
	/**
	 * Keys join a namespace and a local name with "^^". Six filter classes also have a key with an
	 * empty namespace, so a SoapObject whose namespace is the empty string still resolves in get.
	 */
	final static HashMap<String, Class> classNames = new HashMap<String, Class>();
	static { 
		classNames.put("http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter^^Filter", Filter.class);
		classNames.put("^^Filter", Filter.class);
		classNames.put("http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter^^FilterOperator", FilterOperator.class);
		classNames.put("^^FilterOperator", FilterOperator.class);
		classNames.put("http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter^^Constraint", Constraint.class);
		classNames.put("^^Constraint", Constraint.class);
		classNames.put("http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter^^Value", Value.class);
		classNames.put("^^Value", Value.class);
		classNames.put("http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter^^ConstraintOperator", ConstraintOperator.class);
		classNames.put("^^ConstraintOperator", ConstraintOperator.class);
		classNames.put("http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter^^MetaDataConstraint", MetaDataConstraint.class);
		classNames.put("^^MetaDataConstraint", MetaDataConstraint.class);
		classNames.put("http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter^^FreeTextConstraint", FreeTextConstraint.class);
		classNames.put("http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml^^HeadlineMLType_HL", HeadlineMLType_HL.class);
		classNames.put("http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml^^HL", HL.class);
		classNames.put("http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1^^NewsRequest", NewsRequest.class);
		classNames.put("http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1^^HeadlineMLResponse", HeadlineMLResponse.class);
		classNames.put("http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1^^Context", Context.class);
		classNames.put("http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1^^Status", Status.class);
		classNames.put("http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1^^RetrieveHeadlineML_Request_1", RetrieveHeadlineML_Request_1.class);
		classNames.put("http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1^^RetrieveHeadlineML_Response_1", RetrieveHeadlineML_Response_1.class);
		classNames.put("http://www.reuters.com/ns/2006/05/01/webservices/rkd/Faults_1^^ClientErrorReference", ClientErrorReference.class);
		classNames.put("http://www.reuters.com/ns/2006/05/01/webservices/rkd/Common_1^^AuthorizationType", AuthorizationType.class);
		classNames.put("http://www.reuters.com/ns/2008/03/01/webservices/rkd/Cache_1^^NoData", NoData.class);
		classNames.put("http://www.reuters.com/ns/2008/03/01/webservices/rkd/Cache_1^^CacheRequest", CacheRequest.class);
		classNames.put("http://www.reuters.com/ns/2008/03/01/webservices/rkd/Cache_1^^PassThroughCacheRequest", PassThroughCacheRequest.class);
		classNames.put("http://www.reuters.com/ns/2008/03/01/webservices/rkd/Cache_1^^CacheResponse", CacheResponse.class);
		classNames.put("http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/headlineml^^HeadlineMLType", HeadlineMLType.class);
		classNames.put("http://www.reuters.com/ns/2008/03/01/webservices/rkd/Cache_1^^CacheResponse_Warnings", CacheResponse_Warnings.class);
		classNames.put("http://www.reuters.com/ns/2006/05/01/webservices/rkd/TokenManagement_1^^CreateToken_Response", CreateToken_Response.class);
	}    

	public ExtendedSoapSerializationEnvelope() {
		// Defaults to version 110, the SOAP 1.1 value in ksoap2, so nil values come out as a null
		// attribute.
		this(110);
	}
	public ExtendedSoapSerializationEnvelope(int version) 
	{ 
		super(version); 
		// Implicit types let writeProperty leave out xsi type when the value's class equals the
		// declared type. Adornments are turned off and the two marshals are registered before the
		// envelope is used.
		implicitTypes = true;
		setAddAdornments(false); 
		new MarshalGuid().register(this);
		new MarshalFloat().register(this);
	}
	@Override
	protected void writeProperty(XmlSerializer writer, Object obj, PropertyInfo type) throws IOException {
		{
			String qualifiedName;
			if (obj != null && obj != SoapPrimitive.NullNilElement) {
				Object[] info = getInfo(null, obj);
				// Only values that are not multi-reference and for which getInfo's third entry is
				// null are handled here; all others go to the base class.
				if ((!type.multiRef) && (info[2] == null)) {
					// No type attribute is written when the class equals the declared type, the
					// value is a Vector, or the declared type is String.
					if ((implicitTypes && ((obj.getClass() == type.type) || (obj instanceof Vector) 
							|| (type.type == String.class)))) {
					} else {
						// Reverse lookup in classNames: a CacheResponse object yields its Cache_1
						// key. The key is split at "^^" into the namespace, which is mapped to a
						// prefix, and the local name, giving prefix:CacheResponse.
						qualifiedName = Helper.getKeyByValue(classNames, obj.getClass());
						if (qualifiedName != null)
						{
							String[] splitted = qualifiedName.split("\\^\\^");
							String prefix = writer.getPrefix(splitted[0], true);
							writer.attribute(xsi, TYPE_LABEL, prefix + ":" + splitted[1]);
						}
						else {
							// A string type may hold "ns^^Name", written as the prefix of ns plus
							// ":Name". Otherwise the whole string is a name in the xsd namespace,
							// so "dateTime" becomes the xsd prefix plus ":dateTime".
							if (type.type instanceof String) {
								String prefix = writer.getPrefix(xsd, true);
								String typeName = (String)type.type;
								String[] splitted = typeName.split("\\^\\^");
								if (splitted.length == 2)
								{
									prefix = writer.getPrefix(splitted[0], true);	
									typeName = splitted[1];
								}
								writer.attribute(xsi, TYPE_LABEL, prefix +  ":" + typeName);
							} else {
								// Fallback for classes missing from the table: the property's
								// namespace prefix plus the simple class name.
								String prefix = writer.getPrefix(type.namespace, true);
								writer.attribute(xsi, TYPE_LABEL, prefix + ":" + obj.getClass().getSimpleName());
							}
						}
					}
					writeElement(writer, obj, type, info[3]);
				} else{
					super.writeProperty(writer, obj, type);
				}
			} else {
				// Both null and NullNilElement end here. Version 120 or higher writes nil="true";
				// lower versions write null="true".
				writer.attribute(xsi, version >= 120 ? "nil" : "null", "true");
			}
		}

	}
	public SoapObject GetExceptionDetail(Element node, String namespace, String prop){
		// indexOf returns -1 when no child has this namespace and name, and the method then
		// returns null.
		int pos = node.indexOf(namespace, prop, 0);
		if (pos > -1){
			return GetSoapObject (node.getElement(pos));
		}
		return null;
	}
	public SoapObject GetSoapObject(Element res)
	{
		// Round-trips the element through XML text so the base readSerializable can fill a
		// SoapObject. nextTag moves the parser onto the root start tag before its children are
		// read.
		try {
			XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
			StringWriter str = new StringWriter();
			serializer.setOutput(str);
			res.write(serializer);
			serializer.flush();
			XmlPullParser parser = new KXmlParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new java.io.StringReader(str.toString()));
			parser.nextTag();
			SoapObject result = new SoapObject(res.getNamespace(), res.getName());
			readSerializable(parser, result);
			return result;
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}
	public Object GetHeader(Element res){
		// An element whose first child is text becomes a SoapPrimitive of that text; otherwise it
		// is parsed as a structured object.
		if (res.getText(0) != null)
			return new SoapPrimitive(res.getNamespace(), res.getName(), res.getText(0));
		else
			return GetSoapObject(res);
	}
	public Object get(Object obj, Class type) {
		// Null input gives null before any reflection takes place.
		if (obj == null) {return null;}
		try {
			if (obj instanceof Vector<?>) {
				// A Vector has no name to look up, so the requested type is built directly.
				return type.getConstructor(Object.class, ExtendedSoapSerializationEnvelope.class).newInstance(obj, this);
			}
			if (obj instanceof SoapObject){
				String qualifiedName = String.format("%s^^%s", ((SoapObject) obj).getNamespace(), ((SoapObject) obj).getName());
				// A registered key overrides the requested type, so a SoapObject named
				// CacheResponse in the Cache_1 namespace always yields a CacheResponse.
				if (classNames.containsKey(qualifiedName)) {
					type = classNames.get(qualifiedName);
				}
			}
			// Any other value, such as a SoapPrimitive, goes to the requested type's constructor.
			// A class without that public two-argument constructor fails and is reported as null
			// below.
			return type.getConstructor(Object.class, ExtendedSoapSerializationEnvelope.class).newInstance(obj, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
