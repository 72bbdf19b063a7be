/*
 * Base for SOAP service clients: a subclass supplies an IWcfMethod that builds the request
 * envelope and turns the response body into a result, and execute drives the call. execute builds
 * an HTTP or HTTPS transport from the stored url and timeout and sends the envelope. It logs the
 * request and response dumps when logging is on, then either throws a converted fault or passes
 * the body to ProcessResult. getResult is a helper for ProcessResult implementations: it picks a
 * named part out of a response and deserializes it through the envelope.
 */
package com.garvatix.ifx.wcf;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.garvatix.ifx.controller.Controller;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.cityindex.ksoap2.SoapFault;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;
import org.cityindex.ksoap2.transport.HttpTransportSE;
import org.cityindex.ksoap2.transport.HttpsTransportSE;
import org.cityindex.ksoap2.transport.Transport;
import org.kxml2.kdom.Element;

class BaseWCFService {

    /**
     * Callback pair used by execute. CreateSoapEnvelope is called once before sending, and
     * ProcessResult is called once after a non-fault response, with envelope.bodyIn.
     */
    interface IWcfMethod {

	ExtendedSoapSerializationEnvelope CreateSoapEnvelope();

	Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object result);
    }

    protected String url = "";
    private int timeOut = 60000;
    /**
     * The constructor always overwrites this, so the initializer only holds until the constructor
     * runs.
     */
    private boolean enableLogging = true;

	BaseWCFService(String url, int timeout) {
		this.url = url;
		timeOut = timeout;
		// Logging follows the app's debuggable flag. Controller's application must already be set
		// when a service is constructed, because it is read here.
		if ((Controller.getInstance().getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			enableLogging = true;
		} else {
			enableLogging = false;
		}
	}


    private Transport createTransport() {
	try {
	    URI uri = new URI(url);
	    String protocol = uri.getScheme();

	    if (protocol.equalsIgnoreCase("https")) {

		int port = 443;
		if (uri.getPort() > 0) {
		    port = uri.getPort();
		}

		return new HttpsTransportSE(uri.getHost(), port, uri.getPath(), timeOut);
	    }

	    else
		{
			return new HttpTransportSE(url, timeOut);
		}
	}
	catch (URISyntaxException e) {
	}

	return null;

    }

    ExtendedSoapSerializationEnvelope createEnvelope() {
	// SOAP 1.2
	return new ExtendedSoapSerializationEnvelope(120);
    }

    private List sendRequest(String methodName, ExtendedSoapSerializationEnvelope envelope, Transport androidHttpTransport) throws Exception {
	return androidHttpTransport.call(methodName, envelope, null);
    }

    /**
     * Handles three shapes: a primitive whose name matches, an object with a child property of
     * that name, or an object that is itself the named element. Anything else returns null. The
     * child case is checked before the case where the object itself has the name.
     */
    Object getResult(Class instanceClass, Object source, String name, ExtendedSoapSerializationEnvelope envelope) {
	if (source == null)
		return null;

	if (source instanceof SoapPrimitive) {
	SoapPrimitive primitive = (SoapPrimitive) source;
	if (primitive.getName().equals(name)) {
		return envelope.get(primitive, instanceClass);
	}
	} else {
		// Any source that is not a primitive is cast to SoapObject, so other types throw
		// ClassCastException.
		SoapObject soapObject = (SoapObject) source;
		if (soapObject.hasProperty(name)) {
			source = soapObject.getProperty(name);

			if (source == null)
			{
				return null;
			}
			else
			{
				return envelope.get(source, instanceClass);
			}
		}

		else if (soapObject.getName().equals(name)) {
			return envelope.get(soapObject, instanceClass);
		}
	}

	return null;
    }

    protected Object execute(IWcfMethod wcfMethod, String methodName) throws Exception {
	Transport transport = createTransport();
	transport.debug = enableLogging;

	ExtendedSoapSerializationEnvelope envelope = wcfMethod.CreateSoapEnvelope();

	// The finally block logs the dumps even when sending throws, so a failed exchange still
	// appears in the log.
	try {
	    sendRequest(methodName, envelope, transport);
	}

	finally {
	    if (transport.debug) {
	    	if (transport.requestDump != null) {
                    Log.i("requestDump", transport.requestDump);
	    	}
			if (transport.responseDump != null) {
				Log.i("responseDump", transport.responseDump);
			}
	    }
	}

	Object bodyIn = envelope.bodyIn;

	// A fault body never reaches ProcessResult.
	if (bodyIn instanceof SoapFault) {
	    throw convertToException((SoapFault) bodyIn, envelope);
	}

	return wcfMethod.ProcessResult(envelope, bodyIn);
    }

    /**
     * Tries to decode the first detail child as a typed error reference. If there is no detail,
     * decoding returns null, or decoding throws, the fault string becomes the message of a plain
     * Exception instead.
     */
    private Exception convertToException(SoapFault fault, ExtendedSoapSerializationEnvelope envelope) {

	if (fault.detail != null && fault.detail.getChildCount() > 0) {
	    Element detailElement = (Element) fault.detail.getChild(0);

	    try {
		SoapObject deserializedDetail = envelope.GetExceptionDetail(detailElement,
			"http://www.reuters.com/ns/2006/05/01/webservices/rkd/Faults_1", "ClientErrorReference");

		if (deserializedDetail != null) {
		    return new ClientErrorReference(deserializedDetail, envelope);
		}
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
	}

	return new Exception(fault.faultstring);
    }
}
