/*
 * Fetches news headlines and story text from a SOAP news service, authenticating every call with a
 * service token. GetNews builds a headline request, turns each XML filter string into a Filter by
 * parsing it inside a SOAP 1.2 envelope, converts each returned headline into a NewsDTO and sorts
 * the result newest first. GetNewsDetails asks for one story by id and returns the text of the
 * first story in the reply. Both calls go through getAuthorization and getToken, which share one
 * static cached token and replace it under a lock only when isTokenExpired reports it unusable.
 */
package com.garvatix.ciapi.core.impl;

import android.text.TextUtils;
import android.util.Xml;

import com.garvatix.Log;
import com.garvatix.ciapi.core.IReutersNewsService;
import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ciapi.core.dto.NewsDetailDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.wcf.AuthorizationType;
import com.garvatix.ifx.wcf.CreateToken_Response;
import com.garvatix.ifx.wcf.ExtendedSoapSerializationEnvelope;
import com.garvatix.ifx.wcf.Filter;
import com.garvatix.ifx.wcf.HeadlineMLType_HL;
import com.garvatix.ifx.wcf.HttpAndRKDToken_INews_1_HttpAndRKDToken;
import com.garvatix.ifx.wcf.HttpsAndAnonymous_ITokenManagement_1_HttpsAndAnonymous;
import com.garvatix.ifx.wcf.NewsRequest;
import com.garvatix.ifx.wcf.RetrieveHeadlineML_Request_1;
import com.garvatix.ifx.wcf.RetrieveHeadlineML_Response_1;
import com.garvatix.ifx.wcf.RetrieveStoryML_Request_1;
import com.garvatix.ifx.wcf.RetrieveStoryML_Response_1;
import com.garvatix.ifx.wcf.StoryRequest;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

import org.cityindex.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParser;

public class ReutersNewsServiceImpl  implements
IReutersNewsService {
	
	protected static final String TAG = ReutersNewsServiceImpl.class
			.getSimpleName();
	
	/**
	 * we will try to update the token using this object
	 */
	private static final Object tokenSync = new Object();

	/**
	 * this token we will update when it will be expired
	 */
	private static CreateToken_Response token;
	
	/**
	 * getting news for specificed maxCount of news at specified filters
	 */
	@Override
	public NewsDTO[] GetNews(int maxCount, String[] filterList)
			throws Exception {
		// Stays null when the reply holds no headlines, so callers get null rather than an empty
		// array.
		NewsDTO[] ret = null;
		HttpAndRKDToken_INews_1_HttpAndRKDToken service = new HttpAndRKDToken_INews_1_HttpAndRKDToken();
		RetrieveHeadlineML_Request_1 request = new RetrieveHeadlineML_Request_1();
		request.HeadlineMLRequest = new NewsRequest();
		request.HeadlineMLRequest.MaxCount = maxCount;
		// With a null or empty filterList the request carries no Filter list at all; filters that
		// fail to parse are dropped, so the list can end up shorter than filterList, or even
		// empty.
		if (filterList != null && filterList.length > 0) {
			request.HeadlineMLRequest.Filter = new ArrayList<Filter>(
					filterList.length);
			for (String item : filterList) {
				Filter filter = createFilter(item);
				if (filter != null) {
					request.HeadlineMLRequest.Filter.add(filter);
				}
			}
		}

		// getAuthorization returns null when no token could be obtained, and that null is passed
		// to the service as it is.
		RetrieveHeadlineML_Response_1 response = service
				.RetrieveHeadlineML_1(request, getAuthorization());

		if (response.HeadlineMLResponse.HEADLINEML != null
				&& response.HeadlineMLResponse.HEADLINEML.size() > 0) {
			ret = new NewsDTO[response.HeadlineMLResponse.HEADLINEML.size()];
			for (int i = 0; i < response.HeadlineMLResponse.HEADLINEML.size(); i++) {
				ret[i] = toNews(response.HeadlineMLResponse.HEADLINEML
						.get(i));
			}
			/**
			 * sort news
			 */
			Arrays.sort(ret, new Comparator<NewsDTO>() {

				@Override
				public int compare(NewsDTO lhs, NewsDTO rhs) {
					// Null entries sort after non-null ones: compare(null, news) gives 1,
					// compare(news, null) gives -1, and two nulls compare equal.
					if (lhs == null) {
						return rhs != null ? 1 : 0;
					} else {
						if (rhs == null)
							return -1;
					}

					// An undated left item sorts after a dated one, and two undated items compare
					// equal; toNews always sets a date, so this only matters for DTOs built
					// elsewhere.
					if (lhs.getPublishDate() == null) {
						return rhs.getPublishDate() != null ? 1 : 0;
					} 

					// sort descending order
					return lhs.getPublishDate().compareTo(rhs.getPublishDate())
							* -1;
				}
			});
		}

		return ret;
	}
	
	/**
	 * Parses xml element of filter
	 * 
	 * @param xmlFilter
	 * @return the parsed filter, or null if parsing failed
	 */
	private Filter createFilter(String xmlFilter) {
		Filter filter = null;
		// The fragment is wrapped as the content of a Filter element in a SOAP Body, so the
		// envelope parser reads it as the body object; for example "<A/>" becomes
		// ...<soap:Body><Filter><A/></Filter></soap:Body>...
		String soapEnvelopeXml = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body><Filter>%s</Filter></soap:Body></soap:Envelope>";
		// SOAP 1.2 envelope version
		ExtendedSoapSerializationEnvelope envelope = new ExtendedSoapSerializationEnvelope(
				120);
		envelope.xsd = null;
		try {
			// The bytes are produced as UTF-8 and the parser is told the same encoding, so
			// non-ASCII filter text survives the round trip.
			ByteArrayInputStream reader = new ByteArrayInputStream(String
					.format(soapEnvelopeXml, xmlFilter).getBytes("UTF-8"));
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(reader, "UTF-8");
			envelope.parse(parser);
			// The parsed body is read as a generic SoapObject and then mapped by the envelope onto
			// the Filter class.
			filter = (Filter) envelope.get((SoapObject) envelope.bodyIn,
					Filter.class);
		} catch (Exception ex) {
			// Any parse or mapping failure is only logged, and null is returned, so GetNews skips
			// this filter instead of failing the whole request.
			Log.controller(TAG, String.format(
					"Can't create filter for news: %s, with error: %s", xmlFilter,
					ex.getMessage()));
		}
		return filter;
	}
	
	/**
	 * Convert headline from xml object to news layout model
	 * 
	 * @param headline
	 * @return
	 */
	private NewsDTO toNews(HeadlineMLType_HL headline) {
		NewsDTO news = new NewsDTO();
		news.setStoryId(headline.ID);
		// Headline text arrives HTML-escaped and is unescaped here; the creation time is wrapped
		// in a GregorianCalendar using the device's default time zone.
		news.setHeadline(Common.unescapeHtml(headline.HT));
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(headline.CT);
		news.setPublishDate(calendar);
		return news;
	}
	
	/**
	 * Requests details for news
	 */
	@Override
	public NewsDetailDTO GetNewsDetails(String headlineId) throws Exception {
		NewsDetailDTO ret = null;
		HttpAndRKDToken_INews_1_HttpAndRKDToken service = new HttpAndRKDToken_INews_1_HttpAndRKDToken();
		RetrieveStoryML_Request_1 request = new RetrieveStoryML_Request_1();
		request.StoryMLRequest = new StoryRequest();
		// Only one story id is sent, so only the first STORYML entry is read below.
		request.StoryMLRequest.StoryId.add(headlineId);
		RetrieveStoryML_Response_1 response = service.RetrieveStoryML_1(
				request, getAuthorization());
		if (response.StoryMLResponse.STORYML != null
				&& response.StoryMLResponse.STORYML.size() > 0) {
			ret = new NewsDetailDTO();
			ret.setStory(response.StoryMLResponse.STORYML.get(0).TE);
		}
		return ret;
	}
	
	private CreateToken_Response getToken() {
        // The lock object and token are static, so all instances and threads share one token, and
        // only one of them creates a new token at a time; the others then see the fresh value.
        synchronized (tokenSync) {
            if (isTokenExpired(token)) {
                // Application id and credentials come from the app's string resources.
                String appId = Controller.getInstance().getApplication().getString(R.string.reutersAppId);
                String userName = Controller.getInstance().getApplication().getString(R.string.reutersUserName);
                String password =Controller.getInstance().getApplication().getString(R.string.reutersPassword);
                HttpsAndAnonymous_ITokenManagement_1_HttpsAndAnonymous tokenService = new HttpsAndAnonymous_ITokenManagement_1_HttpsAndAnonymous();
                try {
                    token = tokenService
                            .CreateServiceToken_1(appId,
                                    userName, password);
                } catch (Exception ex) {
                	// The cached token is left unchanged on failure, so the next request tries
                	// again to create one.
                	com.garvatix.Log.controller(TAG, String.format("Can't create token for request: %s", ex)); 
                    return null;
                }
            }
            return token;
        }
    }

	/**
	 * Returns null when getToken fails; otherwise pairs the application id with the current token
	 * string.
	 */
	private AuthorizationType getAuthorization() {
		AuthorizationType ret = new AuthorizationType();
		CreateToken_Response tk = getToken();
        if (tk == null)
        	return null;
		ret.ApplicationID = Controller.getInstance().getApplication().getString(R.string.reutersAppId);
		ret.Token = tk.Token;
		return ret;
	}

	/**
	 * A token counts as expired when it is missing, its token string is empty, it has no
	 * expiration, or its expiration lies before the device's current time.
	 */
	private static boolean isTokenExpired(CreateToken_Response tk) {
        return tk == null
                || TextUtils.isEmpty(tk.Token)
                || tk.Expiration == null
                || tk.Expiration.before(new Date());
    }
}
