/*
 * Checks the news SOAP layer in both directions with no network. parseFilter feeds a filter
 * fragment through the same envelope parsing used for replies, and the headline request built from
 * those filters is written out with KXmlSerializer. That output is then reparsed with a
 * namespace-aware DOM parser so each header and body element can be checked by namespace and local
 * name. Reply and fault strings go through parser and envelope.parse before being mapped into the
 * wcf classes.
 */
package com.garvatix.ifx.wcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.cityindex.ksoap2.SoapFault;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.junit.Test;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Element;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;

/**
 * The news SOAP layer as the news service drives it: a headline request written out, a headline
 * reply and a fault read back into the wcf classes.
 */
public class NewsSoapEnvelopeTest {

	/**
	 * SOAP 1.2 namespace: the written root, Header and Body are checked against it, and the
	 * replies use it as their s: prefix.
	 */
	private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
	/**
	 * The namespaces below let each check name exactly which vocabulary an element must be in:
	 * news request and response, the Authorization header, filter constraints and the addressing
	 * To header.
	 */
	private static final String NEWS = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
	private static final String COMMON = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/Common_1";
	private static final String FILTER = "http://schemas.reuters.com/ns/2006/04/14/rmds/webservices/news/filter";
	private static final String ADDRESSING = "http://www.w3.org/2005/08/addressing";

	/** What ReutersNewsServiceImpl.createFilter does with one filter fragment. */
	private static Filter parseFilter(String xmlFilter) throws Exception {
		ExtendedSoapSerializationEnvelope envelope = new ExtendedSoapSerializationEnvelope(120);
		envelope.xsd = null;
		// The fragment is wrapped in a Filter element inside a SOAP 1.2 Body so the envelope's own
		// body parsing reads it; both single and double attribute quotes are accepted, as the two
		// filters below show.
		envelope.parse(parser("<soap:Envelope xmlns:soap=\"" + SOAP12 + "\"><soap:Body><Filter>" + xmlFilter
				+ "</Filter></soap:Body></soap:Envelope>"));
		// get maps the parsed body object onto Filter's fields; the cast to SoapObject reflects
		// that a Filter body is not a fault.
		return (Filter) envelope.get((SoapObject) envelope.bodyIn, Filter.class);
	}

	private static XmlPullParser parser(String xml) throws Exception {
		XmlPullParser parser = new KXmlParser();
		// Namespace processing must be on before setInput, or the envelope cannot match the SOAP
		// 1.2 elements by namespace.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader(xml));
		return parser;
	}

	/**
	 * Searches every descendant, not just direct children, and takes the first match; a missing
	 * element fails with "<name> missing" instead of a NullPointerException further on.
	 */
	private static org.w3c.dom.Element child(org.w3c.dom.Element parent, String namespace, String name) {
		org.w3c.dom.NodeList list = parent.getElementsByTagNameNS(namespace, name);
		assertTrue(name + " missing", list.getLength() > 0);
		return (org.w3c.dom.Element) list.item(0);
	}

	@Test
	public void headlineRequestIsWrittenWithHeadersAndFilters() throws Exception {
		// Built as HttpAndRKDToken_INews_1_HttpAndRKDToken.RetrieveHeadlineML_1 builds it.
		RetrieveHeadlineML_Request_1 request = new RetrieveHeadlineML_Request_1();
		request.HeadlineMLRequest = new NewsRequest();
		request.HeadlineMLRequest.MaxCount = 20;
		request.HeadlineMLRequest.Filter.add(parseFilter("<MetaDataConstraint class=\"Language\"><Value>en</Value></MetaDataConstraint>"));
		request.HeadlineMLRequest.Filter.add(parseFilter("<MetaDataConstraint class='Topics'><Value modifier='not'>TOP</Value></MetaDataConstraint>"));
		AuthorizationType authorization = new AuthorizationType();
		authorization.ApplicationID = "app-1";
		authorization.Token = "token-1";

		ExtendedSoapSerializationEnvelope envelope = new ExtendedSoapSerializationEnvelope(120);
		// Headers are written in array order, each converted into an element of the given
		// namespace and name: a plain string becomes text, the authorization object becomes child
		// elements.
		envelope.headerOut = new Element[] {
				Helper.convertToHeader("https://news.example/News.svc", ADDRESSING, "To"),
				Helper.convertToHeader(authorization, COMMON, "Authorization") };
		// The mapping gives the envelope the namespace and element name for the request class;
		// without it the body element could not be found under NEWS below.
		envelope.addMapping(NEWS, "RetrieveHeadlineML_Request_1", RetrieveHeadlineML_Request_1.class);
		envelope.setOutputSoapObject(request);
		envelope.setAddAdornments(false);
		StringWriter xml = new StringWriter();
		KXmlSerializer writer = new KXmlSerializer();
		writer.setOutput(xml);
		envelope.write(writer);
		// The serializer buffers output, so it must be flushed before the StringWriter's text is
		// read.
		writer.flush();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness getNamespaceURI, getLocalName and getElementsByTagNameNS
		// would return null or find nothing.
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.toString())));
		org.w3c.dom.Element root = document.getDocumentElement();
		assertEquals(SOAP12, root.getNamespaceURI());
		assertEquals("Envelope", root.getLocalName());
		org.w3c.dom.Element header = child(root, SOAP12, "Header");
		assertEquals("https://news.example/News.svc", child(header, ADDRESSING, "To").getTextContent());
		org.w3c.dom.Element auth = child(header, COMMON, "Authorization");
		assertEquals("app-1", child(auth, COMMON, "ApplicationID").getTextContent());
		assertEquals("token-1", child(auth, COMMON, "Token").getTextContent());

		org.w3c.dom.Element body = child(root, SOAP12, "Body");
		org.w3c.dom.Element headlineRequest = child(child(body, NEWS, "RetrieveHeadlineML_Request_1"), NEWS, "HeadlineMLRequest");
		assertEquals("20", child(headlineRequest, NEWS, "MaxCount").getTextContent());
		// Unset fields are NullSkip: no element at all.
		assertEquals(0, headlineRequest.getElementsByTagNameNS(NEWS, "TimeOut").getLength());
		// One Filter element is expected for each parseFilter call. The constraints come back in
		// the order they were added and in the FILTER namespace, although the parsed fragments
		// carried no namespace of their own.
		assertEquals(2, headlineRequest.getElementsByTagNameNS(NEWS, "Filter").getLength());
		org.w3c.dom.NodeList constraints = headlineRequest.getElementsByTagNameNS(FILTER, "MetaDataConstraint");
		assertEquals("Language", ((org.w3c.dom.Element) constraints.item(0)).getAttribute("class"));
		assertEquals("en", child((org.w3c.dom.Element) constraints.item(0), FILTER, "Value").getTextContent());
		org.w3c.dom.Element notTop = child((org.w3c.dom.Element) constraints.item(1), FILTER, "Value");
		assertEquals("Topics", ((org.w3c.dom.Element) constraints.item(1)).getAttribute("class"));
		assertEquals("not", notTop.getAttribute("modifier"));
		assertEquals("TOP", notTop.getTextContent());
		// implicitTypes: every value has its declared type, so no xsi:type is written.
		assertFalse(xml.toString().contains(":type="));
	}

	@Test
	public void headlineReplyIsReadIntoDtos() throws Exception {
		// The header holds both an Action that must be understood and a CacheResponse element, so
		// the mapping has to draw on both header and body.
		String reply = "<s:Envelope xmlns:s=\"" + SOAP12 + "\" xmlns:a=\"" + ADDRESSING + "\">\n"
				+ " <s:Header>\n"
				+ "  <a:Action s:mustUnderstand=\"1\">" + NEWS + "/RetrieveHeadlineML_1Response</a:Action>\n"
				+ "  <CacheResponse xmlns=\"http://www.reuters.com/ns/2008/03/01/webservices/rkd/Cache_1\">\n"
				+ "   <Date>2024-03-05T10:16:00Z</Date>\n"
				+ "  </CacheResponse>\n"
				+ " </s:Header>\n"
				+ " <s:Body>\n"
				+ "  <RetrieveHeadlineML_Response_1 xmlns=\"" + NEWS + "\">\n"
				+ "   <HeadlineMLResponse>\n"
				+ "    <Status><StatusMsg>OK</StatusMsg><StatusCode>0</StatusCode></Status>\n"
				+ "    <HEADLINEML>\n"
				+ "     <HL><ID>story-1</ID><CT>2024-03-05T10:15:30.1234567+01:00</CT><HT>Gold &amp;amp; oil rise</HT><TN>3</TN></HL>\n"
				+ "     <HL><ID>story-2</ID><CT>2024-03-05T08:00:00Z</CT><HT>Dollar slips</HT></HL>\n"
				+ "    </HEADLINEML>\n"
				+ "   </HeadlineMLResponse>\n"
				+ "  </RetrieveHeadlineML_Response_1>\n"
				+ " </s:Body>\n"
				+ "</s:Envelope>";
		ExtendedSoapSerializationEnvelope envelope = new ExtendedSoapSerializationEnvelope(120);
		envelope.parse(parser(reply));

		// get maps the Body's response element into the DTO tree, including the repeated HL
		// elements as a list.
		RetrieveHeadlineML_Response_1 response = (RetrieveHeadlineML_Response_1) envelope.get(envelope.bodyIn, RetrieveHeadlineML_Response_1.class);
		assertEquals(Enums.StatusMsg.OK, response.HeadlineMLResponse.Status.StatusMsg_2);
		assertEquals(Integer.valueOf(0), response.HeadlineMLResponse.Status.StatusCode);
		assertEquals(2, response.HeadlineMLResponse.HEADLINEML.size());
		HeadlineMLType_HL first = response.HeadlineMLResponse.HEADLINEML.get(0);
		assertEquals("story-1", first.ID);
		// Only one level of escaping is removed by the parser: "&amp;amp;" in the XML becomes
		// "&amp;" in HT.
		assertEquals("Gold &amp; oil rise", first.HT);
		assertEquals(Integer.valueOf(3), first.TN);
		// The +01:00 offset is turned into UTC, so 10:15:30 becomes 09:15:30, and the seven
		// fraction digits .1234567 are kept only to .123.
		assertEquals(Helper.ConvertFromWebService("2024-03-05T09:15:30.123Z"), first.CT);
		assertEquals("2024-03-05T09:15:30.123Z", Helper.getDateTimeFormat().format(first.CT));
		assertEquals("story-2", response.HeadlineMLResponse.HEADLINEML.get(1).ID);
		// An element absent from the reply leaves its Integer field null rather than zero.
		assertNull(response.HeadlineMLResponse.HEADLINEML.get(1).TN);
		// CacheResponse comes from the reply's header, not its body.
		assertEquals("2024-03-05T10:16:00.000Z", Helper.getDateTimeFormat().format(response.CacheResponse.Date));
	}

	@Test
	public void faultDetailBecomesClientErrorReference() throws Exception {
		String reply = "<s:Envelope xmlns:s=\"" + SOAP12 + "\"><s:Body><s:Fault>"
				+ "<s:Code><s:Value>s:Sender</s:Value></s:Code>"
				+ "<s:Reason><s:Text xml:lang=\"en-US\">Token expired</s:Text></s:Reason>"
				+ "<s:Detail>\n <ClientErrorReference xmlns=\"http://www.reuters.com/ns/2006/05/01/webservices/rkd/Faults_1\">"
				+ "<Timestamp>2024-03-05T10:15:30Z</Timestamp><ErrorReference>ERR-42</ErrorReference>"
				+ "<ServerReference>srv-7</ServerReference></ClientErrorReference>\n</s:Detail>"
				+ "</s:Fault></s:Body></s:Envelope>";
		ExtendedSoapSerializationEnvelope envelope = new ExtendedSoapSerializationEnvelope(120);
		envelope.parse(parser(reply));

		// The steps of BaseWCFService.convertToException.
		assertTrue(envelope.bodyIn instanceof SoapFault);
		SoapFault fault = (SoapFault) envelope.bodyIn;
		assertEquals("Token expired", fault.faultstring);
		// The detail's first child is cast to an element, even though the reply puts whitespace
		// around it. GetExceptionDetail then returns it as a SoapObject only if its namespace and
		// name match.
		SoapObject detail = envelope.GetExceptionDetail((Element) fault.detail.getChild(0),
				"http://www.reuters.com/ns/2006/05/01/webservices/rkd/Faults_1", "ClientErrorReference");
		assertNotNull(detail);
		ClientErrorReference error = new ClientErrorReference(detail, envelope);
		// Properties follow element order: Timestamp, ErrorReference, ServerReference. The
		// timestamp is read back as a string with milliseconds added, so 10:15:30Z becomes
		// 10:15:30.000Z.
		assertEquals("2024-03-05T10:15:30.000Z", error.getProperty(0));
		assertEquals("ERR-42", error.getProperty(1));
		assertEquals("srv-7", error.getProperty(2));
	}
}
