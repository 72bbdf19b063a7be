// Stand-in for the maker's kSOAP2 fork (org.cityindex.ksoap2): only the members this app calls.
package org.cityindex.ksoap2.serialization;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;

import org.cityindex.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes KvmSerializable objects, SoapObjects and simple values as the body, and reads a reply body
 * into SoapObjects (elements with children, or empty) and SoapPrimitives (text-only elements).
 * Values whose xsi:type names a registered Marshal are read by that marshal.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

	/** When set, xsi:type is left out for a value whose class is the property's declared type. */
	public boolean implicitTypes;

	/** When set, the body object gets id and root attributes. */
	protected boolean addAdornments = true;

	/** Passed to getPropertyInfo of the objects written. */
	protected Hashtable properties = new Hashtable();

	private final HashMap<String, Class> qNameToClass = new HashMap<String, Class>();
	private final HashMap<Class, Object[]> classToInfo = new HashMap<Class, Object[]>();

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setAddAdornments(boolean addAdornments) {
		this.addAdornments = addAdornments;
	}

	/** The class is written under this element name and namespace when it is the body object. */
	public void addMapping(String namespace, String name, Class clazz) {
		addMapping(namespace, name, clazz, null);
	}

	/** As addMapping, with a marshal that reads and writes the values of that type. */
	public void addMapping(String namespace, String name, Class clazz, Marshal marshal) {
		qNameToClass.put(namespace + "^" + name, clazz);
		classToInfo.put(clazz, new Object[] { namespace, name, clazz, marshal });
	}

	/**
	 * Type information for a value: { namespace, name, the mapped class or null, its marshal or
	 * null }. type is the declared type or null to take it from the instance.
	 */
	protected Object[] getInfo(Object type, Object instance) {
		if (type == null) {
			type = (instance instanceof SoapObject || instance instanceof SoapPrimitive) ? instance : instance.getClass();
		}
		if (type instanceof SoapObject) {
			return new Object[] { ((SoapObject) type).getNamespace(), ((SoapObject) type).getName(), null, null };
		}
		if (type instanceof SoapPrimitive) {
			return new Object[] { xsd, "string", null, null };
		}
		Object[] mapped = classToInfo.get(type);
		if (mapped != null) {
			return mapped;
		}
		if (type == String.class) {
			return new Object[] { xsd, "string", null, null };
		}
		if (type == Integer.class) {
			return new Object[] { xsd, "int", null, null };
		}
		if (type == Long.class) {
			return new Object[] { xsd, "long", null, null };
		}
		if (type == Boolean.class) {
			return new Object[] { xsd, "boolean", null, null };
		}
		if (type instanceof Class) {
			return new Object[] { null, ((Class) type).getSimpleName(), null, null };
		}
		return new Object[] { xsd, "anyType", null, null };
	}

	@Override
	protected void writeBody(XmlSerializer writer) throws IOException {
		if (bodyOut == null) {
			return;
		}
		Object[] info = getInfo(null, bodyOut);
		if (!(bodyOut instanceof SoapObject) && info[2] == null) {
			throw new IOException("No mapping for the body object " + bodyOut.getClass().getName());
		}
		String namespace = (String) info[0];
		String name = (String) info[1];
		writer.startTag(namespace, name);
		if (addAdornments) {
			writer.attribute(null, "id", "o0");
			writer.attribute(enc, "root", "1");
		}
		writeElement(writer, bodyOut, null, info[3]);
		writer.endTag(namespace, name);
	}

	/**
	 * Writes the attributes and content of an open element whose start tag is written: nil for
	 * null, xsi:type unless implied, then the value.
	 */
	protected void writeProperty(XmlSerializer writer, Object obj, PropertyInfo type) throws IOException {
		if (obj == null || obj == SoapPrimitive.NullNilElement) {
			writer.attribute(xsi, "nil", "true");
			return;
		}
		Object[] info = getInfo(null, obj);
		if (info[0] != null && (!implicitTypes || obj.getClass() != type.type)) {
			writer.attribute(xsi, "type", writer.getPrefix((String) info[0], true) + ":" + info[1]);
		}
		writeElement(writer, obj, type, info[3]);
	}

	/** Writes the content of the open element: by the marshal, as an object, or as text. */
	protected void writeElement(XmlSerializer writer, Object element, PropertyInfo type, Object marshal) throws IOException {
		if (marshal != null) {
			((Marshal) marshal).writeInstance(writer, element);
		} else if (element instanceof KvmSerializable) {
			writeObjectBody(writer, (KvmSerializable) element);
		} else if (element instanceof SoapPrimitive) {
			writeAttributes(writer, (SoapPrimitive) element);
			writer.text(element.toString());
		} else {
			writer.text(element.toString());
		}
	}

	/** Attributes, then one element per property (NullSkip leaves it out), then the inner text. */
	private void writeObjectBody(XmlSerializer writer, KvmSerializable obj) throws IOException {
		if (obj instanceof AttributeContainer) {
			writeAttributes(writer, (AttributeContainer) obj);
		}
		int count = obj.getPropertyCount();
		for (int i = 0; i < count; i++) {
			Object value = obj.getProperty(i);
			if (value == SoapPrimitive.NullSkip) {
				continue;
			}
			PropertyInfo info = new PropertyInfo();
			obj.getPropertyInfo(i, properties, info);
			writer.startTag(info.namespace, info.name);
			writeProperty(writer, value, info);
			writer.endTag(info.namespace, info.name);
		}
		String text = obj.getInnerText();
		if (text != null) {
			writer.text(text);
		}
	}

	private void writeAttributes(XmlSerializer writer, AttributeContainer container) throws IOException {
		int count = container.getAttributeCount();
		for (int i = 0; i < count; i++) {
			AttributeInfo info = new AttributeInfo();
			container.getAttributeInfo(i, info);
			if (info.getValue() != null) {
				writer.attribute(info.namespace, info.name, info.getValue().toString());
			}
		}
	}

	@Override
	protected Object readBodyElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		return read(parser);
	}

	/**
	 * Reads the attributes and children of the element at the parser's start tag into obj, ending
	 * at its end tag.
	 */
	protected void readSerializable(XmlPullParser parser, SoapObject obj) throws IOException, XmlPullParserException {
		readAttributes(parser, obj);
		readChildren(parser, obj, parser.next());
	}

	private void readChildren(XmlPullParser parser, SoapObject obj, int event) throws IOException, XmlPullParserException {
		while (event != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.START_TAG) {
				PropertyInfo info = new PropertyInfo();
				info.namespace = parser.getNamespace();
				info.name = parser.getName();
				info.setValue(read(parser));
				obj.addProperty(info);
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("Unexpected end of document", parser, null);
			}
			event = parser.next();
		}
	}

	/**
	 * Reads the element at the parser's start tag, ending at its end tag: null when nil, a
	 * marshal's value when its xsi:type is registered, a SoapPrimitive when it holds text only,
	 * otherwise a SoapObject.
	 */
	private Object read(XmlPullParser parser) throws IOException, XmlPullParserException {
		String namespace = parser.getNamespace();
		String name = parser.getName();
		String nil = parser.getAttributeValue(xsi, "nil");
		if (nil == null) {
			nil = parser.getAttributeValue(xsi, "null");
		}
		if ("true".equals(nil) || "1".equals(nil)) {
			int depth = parser.getDepth();
			while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth) {
			}
			return null;
		}
		String type = parser.getAttributeValue(xsi, "type");
		if (type != null) {
			int colon = type.indexOf(':');
			String typeName = type.substring(colon + 1);
			String typeNamespace = parser.getNamespace(colon < 0 ? "" : type.substring(0, colon));
			Object[] info = classToInfo.get(qNameToClass.get(typeNamespace + "^" + typeName));
			if (info != null && info[3] != null) {
				return ((Marshal) info[3]).readInstance(parser, typeNamespace, typeName, null);
			}
		}
		SoapObject object = new SoapObject(namespace, name);
		readAttributes(parser, object);
		StringBuilder text = new StringBuilder();
		int event = parser.next();
		while (event == XmlPullParser.TEXT) {
			text.append(parser.getText());
			event = parser.next();
		}
		if (event == XmlPullParser.END_TAG && text.toString().trim().length() > 0) {
			SoapPrimitive primitive = new SoapPrimitive(namespace, name, text.toString());
			for (int i = 0; i < object.getAttributeCount(); i++) {
				AttributeInfo info = new AttributeInfo();
				object.getAttributeInfo(i, info);
				primitive.storeAttribute(info);
			}
			return primitive;
		}
		readChildren(parser, object, event);
		return object;
	}

	/** Keeps every attribute except the xsi typing ones. */
	private void readAttributes(XmlPullParser parser, AttributeContainer container) {
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if (xsi.equals(parser.getAttributeNamespace(i))) {
				continue;
			}
			AttributeInfo info = new AttributeInfo();
			info.namespace = parser.getAttributeNamespace(i);
			info.name = parser.getAttributeName(i);
			info.setValue(parser.getAttributeValue(i));
			container.storeAttribute(info);
		}
	}
}
