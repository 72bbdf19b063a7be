/*
 * Asks a SOAP endpoint for a service token by sending an application ID, a user name and a
 * password. Unlike calls that receive a ready request object, this one builds a plain SoapObject
 * body and adds each value as a typed string property. Only the To, MessageID and Action headers
 * are added, and the credentials travel in the body.
 */
package com.garvatix.ifx.wcf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.cityindex.ksoap2.serialization.PropertyInfo;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.kxml2.kdom.Element;

public class HttpsAndAnonymous_ITokenManagement_1_HttpsAndAnonymous extends BaseWCFService
{
	
	public HttpsAndAnonymous_ITokenManagement_1_HttpsAndAnonymous()
	{
		super("https://api.rkd.refinitiv.com/api/TokenManagement/TokenManagement.svc/Anonymous", 60*1000);
	}
	
	/**
	 * All three values are placed into the body as given.
	 */
	public CreateToken_Response CreateServiceToken_1(final String ApplicationID, final String Username, final String Password) throws Exception
	{
		return (CreateToken_Response)this.execute(new IWcfMethod()
		{
			@Override
			public ExtendedSoapSerializationEnvelope CreateSoapEnvelope()
			{
				String ActionName = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/TokenManagement_1/CreateServiceToken_1";
				String Namespace = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/TokenManagement_1";
				String ToValue = "https://api.rkd.refinitiv.com/api/TokenManagement/TokenManagement.svc/Anonymous";
				String RequestName = "CreateServiceToken_Request_1";
				
				ExtendedSoapSerializationEnvelope envelope = createEnvelope();
				ArrayList<Element> headers = null; 
				if (envelope.headerOut == null)
					headers = new ArrayList<Element>();
				else
					headers = new ArrayList<Element>(Arrays.asList(envelope.headerOut));
				
				headers.add(Helper.convertToHeader(ToValue, "http://www.w3.org/2005/08/addressing", "To"));				
				headers.add(Helper.convertToHeader(UUID.randomUUID().toString(), "http://www.w3.org/2005/08/addressing", "MessageID"));
				headers.add(Helper.convertToHeader(ActionName, "http://www.w3.org/2005/08/addressing", "Action"));
				// No Authorization header is added here, unlike the news calls.
				envelope.headerOut = headers.toArray(new Element[headers.size()]);
				
				
				// The body is a generic SoapObject, so no class mapping is registered for the
				// request.
				SoapObject request = new SoapObject(Namespace, RequestName);				
				envelope.setOutputSoapObject(request);
				PropertyInfo __info = null; 
				__info = new PropertyInfo();
				// ApplicationID uses the Common_1 namespace, while Username and Password below use
				// the TokenManagement_1 namespace, so each element is written with its own
				// namespace.
				__info.namespace = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/Common_1";
				__info.name = "ApplicationID";
				__info.type = PropertyInfo.STRING_CLASS;
				__info.setValue(ApplicationID);
				// The order of addProperty calls sets the order of the child elements in the body.
				request.addProperty(__info);
				
				__info = new PropertyInfo();
				__info.namespace = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/TokenManagement_1";
				__info.name = "Username";
				__info.type = PropertyInfo.STRING_CLASS;
				__info.setValue(Username);
				request.addProperty(__info);
				
				__info = new PropertyInfo();
				__info.namespace = "http://www.reuters.com/ns/2006/05/01/webservices/rkd/TokenManagement_1";
				__info.name = "Password";
				__info.type = PropertyInfo.STRING_CLASS;
				__info.setValue(Password);
				request.addProperty(__info);
				
				return envelope;
			}
			
			@Override
			public java.lang.Object ProcessResult(ExtendedSoapSerializationEnvelope __envelope, java.lang.Object __result)
			{
				// The expected element name, CreateServiceToken_Response_1, differs from the class
				// name, so the two are passed to getResult separately.
				return (CreateToken_Response)getResult(CreateToken_Response.class, __result, "CreateServiceToken_Response_1", __envelope);
			}
		}, "http://www.reuters.com/ns/2006/05/01/webservices/rkd/TokenManagement_1/CreateServiceToken_1");
	}
	
}
