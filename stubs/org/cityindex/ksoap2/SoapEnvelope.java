// Stand-in for the maker's kSOAP2 fork (org.cityindex.ksoap2): only the members this app calls.
package org.cityindex.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A SOAP envelope: header elements and body object going out, and those read from a reply.
 * version is 100 or 110 (SOAP 1.1 envelope) or 120 (SOAP 1.2 envelope).
 */
public class SoapEnvelope {

	public static final int VER10 = 100;
	public static final int VER11 = 110;
	public static final int VER12 = 120;

	public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";
	public static final String ENC2003 = "http://www.w3.org/2003/05/soap-encoding";
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSD1999 = "http://www.w3.org/1999/XMLSchema";
	public static final String XSI1999 = "http://www.w3.org/1999/XMLSchema-instance";

	/** The body object read by parse: a SoapFault, a SoapObject or a SoapPrimitive. */
	public Object bodyIn;
	/** The object written as the body's child. */
	public Object bodyOut;
	/** The header elements read by parse. */
	public Element[] headerIn;
	/** The header elements written. */
	public Element[] headerOut;

	public int version;
	public String env;
	public String enc;
	public String xsi;
	public String xsd;

	public SoapEnvelope(int version) {
		this.version = version;
		if (version == VER10) {
			xsi = XSI1999;
			xsd = XSD1999;
		} else {
			xsi = XSI;
			xsd = XSD;
		}
		if (version < VER12) {
			env = ENV;
			enc = ENC;
		} else {
			env = ENV2003;
			enc = ENC2003;
		}
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * Reads a whole envelope: the header's elements into headerIn, the body into bodyIn. The
	 * parser must process namespaces.
	 */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "Envelope");
		headerIn = null;
		bodyIn = null;
		parser.nextTag();
		if (parser.getEventType() == XmlPullParser.START_TAG && "Header".equals(parser.getName())) {
			parseHeader(parser);
			parser.require(XmlPullParser.END_TAG, null, "Header");
			parser.nextTag();
		}
		parser.require(XmlPullParser.START_TAG, null, "Body");
		parseBody(parser);
		parser.require(XmlPullParser.END_TAG, null, "Body");
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, null, "Envelope");
	}

	/** Called at the Header start tag; ends at its end tag. */
	protected void parseHeader(XmlPullParser parser) throws IOException, XmlPullParserException {
		Node header = new Node();
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			header.addChild(Node.ELEMENT, readElement(parser));
		}
		headerIn = new Element[header.getChildCount()];
		for (int i = 0; i < headerIn.length; i++) {
			headerIn[i] = header.getElement(i);
		}
	}

	/**
	 * Called at the Body start tag; ends at its end tag. bodyIn is the first child: a SoapFault for
	 * a Fault, otherwise what readBodyElement makes of it.
	 */
	protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			Object child;
			if ("Fault".equals(parser.getName())
					&& (ENV.equals(parser.getNamespace()) || ENV2003.equals(parser.getNamespace()))) {
				SoapFault fault = new SoapFault();
				fault.parse(parser);
				child = fault;
			} else {
				child = readBodyElement(parser);
			}
			if (bodyIn == null) {
				bodyIn = child;
			}
		}
	}

	/** Reads one body child, here as a kdom Element. */
	protected Object readBodyElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		return readElement(parser);
	}

	/**
	 * Reads the element at the parser's start tag into a kdom Element, ending at its end tag.
	 * Whitespace-only text is dropped; an empty element gets one empty text child, as kdom's own
	 * parser gives it.
	 */
	static Element readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		Element element = new Element();
		element.setNamespace(parser.getNamespace());
		element.setName(parser.getName());
		int depth = parser.getDepth();
		for (int i = parser.getNamespaceCount(depth - 1); i < parser.getNamespaceCount(depth); i++) {
			element.setPrefix(parser.getNamespacePrefix(i), parser.getNamespaceUri(i));
		}
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			element.setAttribute(parser.getAttributeNamespace(i), parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		int event;
		while ((event = parser.next()) != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.START_TAG) {
				element.addChild(Node.ELEMENT, readElement(parser));
			} else if (event == XmlPullParser.TEXT) {
				if (parser.getText().trim().length() > 0) {
					element.addChild(Node.TEXT, parser.getText());
				}
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("Unexpected end of document", parser, null);
			}
		}
		if (element.getChildCount() == 0) {
			element.addChild(Node.IGNORABLE_WHITESPACE, "");
		}
		return element;
	}

	/** Writes the whole envelope; headerOut elements go into the Header as they are. */
	public void write(XmlSerializer writer) throws IOException {
		writer.setPrefix("xsi", xsi);
		if (xsd != null) {
			writer.setPrefix("xsd", xsd);
		}
		writer.setPrefix("soap", env);
		writer.startTag(env, "Envelope");
		if (headerOut != null) {
			writer.startTag(env, "Header");
			writeHeader(writer);
			writer.endTag(env, "Header");
		}
		writer.startTag(env, "Body");
		writeBody(writer);
		writer.endTag(env, "Body");
		writer.endTag(env, "Envelope");
	}

	protected void writeHeader(XmlSerializer writer) throws IOException {
		for (Element element : headerOut) {
			element.write(writer);
		}
	}

	/** Writes bodyOut when it is a kdom Element; the serialization envelope writes objects. */
	protected void writeBody(XmlSerializer writer) throws IOException {
		if (bodyOut instanceof Element) {
			((Element) bodyOut).write(writer);
		}
	}
}
