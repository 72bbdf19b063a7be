package com.garvatix.ifx.wcf;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cityindex.ksoap2.serialization.AttributeContainer;
import org.cityindex.ksoap2.serialization.AttributeInfo;
import org.cityindex.ksoap2.serialization.KvmSerializable;
import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapPrimitive;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/**
 * Shared pieces of the WCF classes: SOAP header elements out and in, and the xsd:dateTime text of
 * dates.
 */
class Helper {

	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	/**
	 * yyyy-MM-dd, then optionally THH:mm, :ss, a fraction of any length and a zone (Z or +hh:mm).
	 */
	private static final Pattern DATE_TIME = Pattern.compile(
			"(\\d{4})-(\\d{2})-(\\d{2})(?:T(\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d+))?)?)?(Z|[+-]\\d{2}:?\\d{2})?");

	/**
	 * Builds a header element named namespace/name holding value: a string as text, a
	 * KvmSerializable as one child element per property (attributes included, NullSkip left out),
	 * and null or NullNilElement as an element with xsi:nil.
	 */
	static Element convertToHeader(Object value, String namespace, String name) {
		Element element = new Element().createElement(namespace, name);
		fill(element, value);
		return element;
	}

	private static void fill(Element element, Object value) {
		if (value == null || value == SoapPrimitive.NullNilElement) {
			element.setAttribute(XSI, "nil", "true");
			return;
		}
		if (!(value instanceof KvmSerializable)) {
			element.addChild(Node.TEXT, value.toString());
			return;
		}
		if (value instanceof AttributeContainer) {
			AttributeContainer container = (AttributeContainer) value;
			for (int i = 0; i < container.getAttributeCount(); i++) {
				AttributeInfo info = new AttributeInfo();
				container.getAttributeInfo(i, info);
				if (info.getValue() != null) {
					element.setAttribute(info.namespace, info.name, info.getValue().toString());
				}
			}
		}
		KvmSerializable serializable = (KvmSerializable) value;
		for (int i = 0; i < serializable.getPropertyCount(); i++) {
			Object property = serializable.getProperty(i);
			if (property == SoapPrimitive.NullSkip) {
				continue;
			}
			PropertyInfo info = new PropertyInfo();
			serializable.getPropertyInfo(i, new Hashtable(), info);
			Element child = element.createElement(info.namespace, info.name);
			fill(child, property);
			element.addChild(Node.ELEMENT, child);
		}
		if (serializable.getInnerText() != null) {
			element.addChild(Node.TEXT, serializable.getInnerText());
		}
	}

	/**
	 * The first header element of the reply with this local name, or null.
	 */
	static Element findOutHeader(String name, ExtendedSoapSerializationEnvelope envelope) {
		if (envelope.headerIn == null)
			return null;
		for (Element header : envelope.headerIn) {
			if (name.equals(header.getName()))
				return header;
		}
		return null;
	}

	/**
	 * The key of the first entry whose value equals value, or null.
	 */
	static <K, V> K getKeyByValue(Map<K, V> map, V value) {
		for (Map.Entry<K, V> entry : map.entrySet()) {
			if (value.equals(entry.getValue()))
				return entry.getKey();
		}
		return null;
	}

	/**
	 * The xsd:dateTime form dates are sent in: UTC with milliseconds. A new instance each call,
	 * since SimpleDateFormat is not thread-safe.
	 */
	static DateFormat getDateTimeFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/**
	 * Parses xsd:dateTime text as WCF writes it (fraction up to 7 digits, zone Z, +hh:mm or
	 * none). Text without a zone is taken as UTC. Returns null for text that is not a date.
	 */
	static Date ConvertFromWebService(String text) {
		Matcher m = DATE_TIME.matcher(text.trim());
		if (!m.matches())
			return null;
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
		calendar.clear();
		calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
				m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
				m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
				m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
		if (m.group(7) != null)
			calendar.set(Calendar.MILLISECOND, Integer.parseInt((m.group(7) + "00").substring(0, 3)));
		String zone = m.group(8);
		if (zone != null && !zone.equals("Z")) {
			String digits = zone.replace(":", "");
			int minutes = Integer.parseInt(digits.substring(1, 3)) * 60 + Integer.parseInt(digits.substring(3, 5));
			calendar.add(Calendar.MINUTE, zone.startsWith("-") ? minutes : -minutes);
		}
		return calendar.getTime();
	}
}
