/*
 * Calls two operations of a SOAP service at a fixed endpoint, each by handing an IWcfMethod and
 * its action URI to the inherited execute method. For each call, CreateSoapEnvelope builds the
 * envelope by keeping any headers createEnvelope already set, appending To, MessageID, Action and
 * Authorization headers, and registering and attaching the caller's request object as the body.
 * ProcessResult then passes the raw result to getResult together with the expected class and
 * element name.
 */
package com.garvatix.ifx.wcf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.cityindex.ksoap2.serialization.SoapPrimitive;
import org.kxml2.kdom.Element;

public class HttpAndRKDToken_INews_1_HttpAndRKDToken extends BaseWCFService
{
	
	public HttpAndRKDToken_INews_1_HttpAndRKDToken()
	{
		super("https://api.rkd.refinitiv.com/api/News/News.svc", 60*1000);
	}
	
	/**
	 * The caller supplies a complete request object; this method adds only headers and the type
	 * mapping around it.
	 */
	public RetrieveHeadlineML_Response_1 RetrieveHeadlineML_1(final RetrieveHeadlineML_Request_1 RetrieveHeadlineML_Request_1, final AuthorizationType Authorization) throws Exception
	{
		return (RetrieveHeadlineML_Response_1)this.execute(new IWcfMethod()
		{
			@Override
			public ExtendedSoapSerializationEnvelope CreateSoapEnvelope()
			{
				String ActionName = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1/RetrieveHeadlineML_1";
				String Namespace = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
				String ToValue = "https://api.rkd.refinitiv.com/api/News/News.svc";
				String RequestName = "RetrieveHeadlineML_Request_1";
				
				ExtendedSoapSerializationEnvelope envelope = createEnvelope();
				// Existing headers are copied first because headerOut is replaced as a whole array
				// below; starting from an empty list would drop anything createEnvelope put there.
				ArrayList<Element> headers = null; 
				if (envelope.headerOut == null)
					headers = new ArrayList<Element>();
				else
					headers = new ArrayList<Element>(Arrays.asList(envelope.headerOut));
				
				headers.add(Helper.convertToHeader(ToValue, "http://www.w3.org/2005/08/addressing", "To"));				
				// A new random UUID is made for each envelope, so no two messages share a
				// MessageID.
				headers.add(Helper.convertToHeader(UUID.randomUUID().toString(), "http://www.w3.org/2005/08/addressing", "MessageID"));
				headers.add(Helper.convertToHeader(ActionName, "http://www.w3.org/2005/08/addressing", "Action"));				
				// A null authorization still produces an Authorization header, which then carries
				// a nil element instead of being left out.
				java.lang.Object j = Authorization == null ? SoapPrimitive.NullNilElement : Authorization;
				headers.add(Helper.convertToHeader(j, "http://www.reuters.com/ns/2006/05/01/webservices/rkd/Common_1", "Authorization"));
				envelope.headerOut = headers.toArray(new Element[headers.size()]);
				
				// Registers the request class under its namespace and element name before the
				// object is set as the body.
				envelope.addMapping(Namespace, RequestName, RetrieveHeadlineML_Request_1.class);
				envelope.setOutputSoapObject(RetrieveHeadlineML_Request_1);
				// This is the only one of the two calls that turns adornments off.
				envelope.setAddAdornments(false);
				return envelope;
			}
			
			@Override
			public java.lang.Object ProcessResult(ExtendedSoapSerializationEnvelope __envelope, java.lang.Object __result)
			{
				// getResult is given both the class to build and the element name expected in the
				// result.
				return (RetrieveHeadlineML_Response_1)getResult(RetrieveHeadlineML_Response_1.class, __result, "RetrieveHeadlineML_Response_1", __envelope);
			}
		}, "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1/RetrieveHeadlineML_1");
	}
	
	/**
	 * Follows the same steps as RetrieveHeadlineML_1, with the story action URI and request class.
	 */
	public RetrieveStoryML_Response_1 RetrieveStoryML_1(final RetrieveStoryML_Request_1 RetrieveStoryML_Request_1, final AuthorizationType Authorization) throws Exception
	{
		return (RetrieveStoryML_Response_1)this.execute(new IWcfMethod()
		{
			@Override
			public ExtendedSoapSerializationEnvelope CreateSoapEnvelope()
			{
				String ActionName = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1/RetrieveStoryML_1";
				String Namespace = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1";
				String ToValue = "https://api.rkd.refinitiv.com/api/News/News.svc";
				String RequestName = "RetrieveStoryML_Request_1";
				
				ExtendedSoapSerializationEnvelope envelope = createEnvelope();
				ArrayList<Element> headers = null; 
				if (envelope.headerOut == null)
					headers = new ArrayList<Element>();
				else
					headers = new ArrayList<Element>(Arrays.asList(envelope.headerOut));
				
				headers.add(Helper.convertToHeader(ToValue, "http://www.w3.org/2005/08/addressing", "To"));				
				headers.add(Helper.convertToHeader(UUID.randomUUID().toString(), "http://www.w3.org/2005/08/addressing", "MessageID"));
				headers.add(Helper.convertToHeader(ActionName, "http://www.w3.org/2005/08/addressing", "Action"));				
				java.lang.Object j = Authorization == null ? SoapPrimitive.NullNilElement : Authorization;
				headers.add(Helper.convertToHeader(j, "http://www.reuters.com/ns/2006/05/01/webservices/rkd/Common_1", "Authorization"));
				envelope.headerOut = headers.toArray(new Element[headers.size()]);
				
				envelope.addMapping(Namespace, RequestName, RetrieveStoryML_Request_1.class);
				// No setAddAdornments call follows, so this envelope keeps whatever setting
				// createEnvelope gave it.
				envelope.setOutputSoapObject(RetrieveStoryML_Request_1);
				return envelope;
			}
			
			@Override
			public java.lang.Object ProcessResult(ExtendedSoapSerializationEnvelope __envelope, java.lang.Object __result)
			{
				// Passes the story response class and element name to getResult.
				return (RetrieveStoryML_Response_1)getResult(RetrieveStoryML_Response_1.class, __result, "RetrieveStoryML_Response_1", __envelope);
			}
		}, "http://www.reuters.com/ns/2006/05/01/webservices/rkd/News_1/RetrieveStoryML_1");
	}
	
}
