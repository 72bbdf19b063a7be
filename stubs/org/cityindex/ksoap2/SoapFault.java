// Stand-in for the maker's kSOAP2 fork (org.cityindex.ksoap2): only the members this app calls.
package org.cityindex.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A Fault read from a reply body, SOAP 1.1 (faultcode, faultstring, faultactor, detail) or SOAP 1.2
 * (Code/Value, Reason/Text, Role, Detail). detail holds one child: the detail element itself.
 */
public class SoapFault extends IOException {

	public String faultcode;
	public String faultstring;
	public String faultactor;
	public Node detail;

	public SoapFault() {
	}

	/** Called at the Fault start tag; ends at its end tag. */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if ("detail".equals(name) || "Detail".equals(name)) {
				detail = new Node();
				detail.addChild(Node.ELEMENT, SoapEnvelope.readElement(parser));
				continue;
			}
			Element element = SoapEnvelope.readElement(parser);
			if ("faultcode".equals(name)) {
				faultcode = element.getText(0);
			} else if ("faultstring".equals(name)) {
				faultstring = element.getText(0);
			} else if ("faultactor".equals(name) || "Role".equals(name)) {
				faultactor = element.getText(0);
			} else if ("Code".equals(name)) {
				faultcode = childText(element, "Value");
			} else if ("Reason".equals(name)) {
				faultstring = childText(element, "Text");
			}
		}
	}

	private static String childText(Element element, String name) {
		for (int i = 0; i < element.getChildCount(); i++) {
			if (element.getType(i) == Node.ELEMENT && name.equals(element.getElement(i).getName())) {
				return element.getElement(i).getText(0);
			}
		}
		return null;
	}

	@Override
	public String getMessage() {
		return faultstring;
	}

	@Override
	public String toString() {
		return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "' faultactor: '" + faultactor + "'";
	}
}
