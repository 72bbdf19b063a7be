// Stand-in for the maker's kSOAP2 fork (org.cityindex.ksoap2): only the members this app calls.
package org.cityindex.ksoap2.serialization;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Reads and writes the text of values of one XML schema type, registered with an envelope.
 */
public interface Marshal {

	/** Called at the element's start tag; reads its content and ends at its end tag. */
	Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
			throws IOException, XmlPullParserException;

	/** Writes the content of the open element. */
	void writeInstance(XmlSerializer writer, Object instance) throws IOException;

	/** Adds this marshal's type mappings to the envelope. */
	void register(SoapSerializationEnvelope envelope);
}
