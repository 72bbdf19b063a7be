/*
 * Maps WCF's serialization guid type to java.util.UUID for a ksoap2 envelope. register binds that
 * namespace and name to UUID and this marshal; after that, readInstance turns an element's trimmed
 * text into a UUID, and writeInstance writes the UUID's toString as the element text.
 */
package com.garvatix.ifx.wcf;

import java.io.IOException;
import java.util.UUID;

import org.cityindex.ksoap2.serialization.Marshal;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Reads and writes WCF's guid type (a java.util.UUID) as its hyphenated text.
 */
public class MarshalGuid implements Marshal {

	private static final String NAMESPACE = "http://schemas.microsoft.com/2003/10/Serialization/";
	private static final String NAME = "guid";

	@Override
	public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
			throws IOException, XmlPullParserException {
		// Text that is not in UUID form makes UUID.fromString throw IllegalArgumentException.
		return UUID.fromString(parser.nextText().trim());
	}

	@Override
	public void writeInstance(XmlSerializer writer, Object instance) throws IOException {
		writer.text(instance.toString());
	}

	@Override
	public void register(SoapSerializationEnvelope envelope) {
		envelope.addMapping(NAMESPACE, NAME, UUID.class, this);
	}
}
