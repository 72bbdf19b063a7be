/*
 * Loads the server connection list from the connections XML resource and hands out copies of its
 * entries. init clears the list, then reads every connection element; each attribute resolves
 * either to a string resource it references or to its literal text, and a missing one becomes "".
 * URL getters on Connection return INVALID_URL in place of empty values. getConnections and
 * getConnection return clones made by cloneItem, so callers never hold the stored entries. The
 * manager is a lazily created singleton, and Connection is an inner class bound to it.
 */
package com.garvatix.ifx.controller;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.garvatix.ifx.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConnectionManager {

	private final static String CUSTOM_LABEL = "custom";
	private static final String CONNECTION_ELEMENT = "connection";
	private static final String CONNECTION_ATTRIBUTE_NAME = "name";
	private static final String CONNECTION_ATTRIBUTE_TYPE = "type";
	private static final String CONNECTION_ATTRIBUTE_LABEL = "label";
	private static final String CONNECTION_ATTRIBUTE_TRADING_URL = "trading_url";
	private static final String CONNECTION_ATTRIBUTE_TRADING_DMA_URL = "trading_dma_url";
	private static final String CONNECTION_ATTRIBUTE_STREAMING_URL = "streaming_url";
	private static final String CONNECTION_ATTRIBUTE_STREAMING_DMA_URL = "streaming_dma_url";
	private static final String CONNECTION_ATTRIBUTE_TRADING_VIEW_URL = "trading_view_url";
	private static final String CONNECTION_ATTRIBUTE_GCM_REGISTER_URL = "gcm_register_url";
	/**
	 * Sentinel that the Connection URL getters return instead of an empty or null URL.
	 */
	public static final String INVALID_URL = "invalid";

	/**
	 * Copy-on-write, so the loops in getConnections and getConnection iterate a snapshot and do
	 * not fail if init runs at the same time, though they may see a partly loaded list.
	 */
	private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
 
	/**
	 * Inner class: each instance needs an enclosing ConnectionManager, which is why
	 * createEmptyConnection goes through getInstance().
	 */
	public class Connection {
		String name = "";
		String type = "";
		String label = "";
		/**
		 * Zero by default; init stores -1 when the label attribute is not a resource reference,
		 * and getLabel(Context) uses it only when it is above zero.
		 */
		int labelId;
		String tradingUrl = "";
		String tradingDmaUrl = "";
		String tradingViewUrl = "";
		String streamingUrl = "";
		String streamingDmaUrl = "";
		String gcmRegisterUrl = "";

		/**
		 * Not read from XML and not copied by cloneItem, so every Connection, clones included, has
		 * this fixed value.
		 */
		String kalturaUrl = "https://www.kaltura.com/api_v3";

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public String getLabel() {
			return label;
		}
		
		public String getLabel(final Context context) {
			return labelId > 0 ? context.getString(labelId) : label;
		}

		public String getTradingUrl() {
			// TextUtils.isEmpty is true for both null and "", so either gives INVALID_URL.
			return TextUtils.isEmpty(tradingUrl) ? INVALID_URL : tradingUrl;
		}

		public String getTradingDmaUrl() {
			return TextUtils.isEmpty(tradingDmaUrl) ? INVALID_URL : tradingDmaUrl;
		}

		public String getTradingViewUrl() {
			return TextUtils.isEmpty(tradingViewUrl) ? INVALID_URL : tradingViewUrl;
		}

		public String getStreamingUrl() {
			return TextUtils.isEmpty(streamingUrl) ? INVALID_URL : streamingUrl;
		}

		public String getStreamingDmaUrl() {
			return TextUtils.isEmpty(streamingDmaUrl) ? INVALID_URL : streamingDmaUrl;
		}

		public String getKalturaUrl() {
			return kalturaUrl;
		}

		public String getGCMRegisterUrl() {
			return TextUtils.isEmpty(gcmRegisterUrl) ? INVALID_URL : gcmRegisterUrl;
		}

		@Override
		public String toString() {
			return label;
		}
		
		/**
		 * All copied fields are Strings or an int, so changing a clone's fields never changes the
		 * stored entry.
		 */
		Connection cloneItem() {
			Connection clone = new Connection();
			
			clone.name = name;
			clone.type = type;
			clone.label = label;
			clone.labelId = labelId;
			clone.tradingUrl = tradingUrl;
			clone.tradingDmaUrl = tradingDmaUrl;
			clone.streamingUrl = streamingUrl;
			clone.streamingDmaUrl = streamingDmaUrl;
			clone.gcmRegisterUrl = gcmRegisterUrl;
			clone.tradingViewUrl = tradingViewUrl;
			
			return clone;
		}
	}

	private static ConnectionManager mInstance;

	public static synchronized ConnectionManager getInstance() {
		if (mInstance == null) 
			mInstance = new ConnectionManager();
		
		return mInstance;
	}
	
	static Connection createEmptyConnection() {
	   return getInstance().new Connection();
	}

	/**
	 * Name, label and type are all "custom"; the DMA and trading view URLs stay empty, so their
	 * getters return INVALID_URL.
	 */
	public static Connection createCustomConnection(final String tradingUrl, final String streamingUrl,
			final String gcmRegisterUrl) {
		return createConnection(CUSTOM_LABEL, CUSTOM_LABEL, CUSTOM_LABEL, tradingUrl, streamingUrl, gcmRegisterUrl);
	}
	
	/**
	 * Parameter order is name, label, type, which differs from the field order in Connection.
	 */
	private static Connection createConnection(final String name, final String label, final String type, 
			final String tradingUrl, final String streamingUrl, final String gcmRegisterUrl) {
	   final Connection connection = createEmptyConnection();
	   
	   connection.name = name;
	   connection.label = label;
	   connection.type = type;
	   connection.tradingUrl = tradingUrl;
	   connection.streamingUrl = streamingUrl;
	   connection.gcmRegisterUrl = gcmRegisterUrl;
	   
	   return connection;
	}

	/**
	 * A null namespace makes the parser look attributes up by plain name.
	 */
	private static final String ns = null;

	public void init(final Context context) throws XmlPullParserException, IOException {
		// The list is cleared before the null checks, so init with a null context or null
		// resources leaves it empty.
		connections.clear(); 
		if (context == null)
			return;

		Resources resources = context.getResources();
		if (resources == null)
			return;

		// Parse errors and IOException reach the caller, but the parser is closed in finally
		// either way.
		XmlResourceParser parser = resources.getXml(R.xml.connections);
		try {

		int eventType;
		// Each next() yields one event; only start tags named connection (in any letter case) are
		// used, and the loop stops once END_DOCUMENT is returned.
		do {
			eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG
					&& CONNECTION_ELEMENT.equalsIgnoreCase(parser.getName())) {
				Connection connection = new Connection();

				connection.name = getAttributeValue(context, parser,
						CONNECTION_ATTRIBUTE_NAME);
				connection.type = getAttributeValue(context, parser,
						CONNECTION_ATTRIBUTE_TYPE);
				connection.label = getAttributeValue(context, parser,
						CONNECTION_ATTRIBUTE_LABEL);
				// Defaults to -1 when the label is literal text; see getLabel(Context).
				connection.labelId = parser.getAttributeResourceValue(ns, CONNECTION_ATTRIBUTE_LABEL, -1);
				connection.tradingUrl = getAttributeValue(context, parser,
						CONNECTION_ATTRIBUTE_TRADING_URL);
				connection.tradingDmaUrl = getAttributeValue(context, parser,
						CONNECTION_ATTRIBUTE_TRADING_DMA_URL);
				connection.streamingUrl = getAttributeValue(context, parser,
						CONNECTION_ATTRIBUTE_STREAMING_URL);
				connection.streamingDmaUrl = getAttributeValue(context, parser,
						CONNECTION_ATTRIBUTE_STREAMING_DMA_URL);
				connection.gcmRegisterUrl = getAttributeValue(context, parser,
						CONNECTION_ATTRIBUTE_GCM_REGISTER_URL);
				connection.tradingViewUrl = getAttributeValue(context, parser,
						CONNECTION_ATTRIBUTE_TRADING_VIEW_URL);

				connections.add(connection);
			}

		} while (eventType != XmlPullParser.END_DOCUMENT);
		} finally {
			parser.close();
		}
	}
	
	public List<Connection> getConnections()  {
	   List<Connection> result = new ArrayList<Connection>(connections.size());
	   for (Connection connection : connections)
	      result.add(connection.cloneItem());
	   
	   return result;
	}
	
	/**
	 * Never returns null: an unknown name, or a null name (equals(null) is false), gives a new
	 * empty Connection whose URL getters all return INVALID_URL.
	 */
	public Connection getConnection(String name) {
	   for (Connection connection : connections) {
	      if (connection.name.equals(name))
	         return connection.cloneItem();
	   }
	   
	   return new Connection();
	}

	/*
	 * Get attribute value for a node
	 */
	private String getAttributeValue(Context context, XmlResourceParser parser,
			String attributeName) {
		String attributeValue;

		// A resource id above zero means the attribute referenced a resource, and its string is
		// read through the context; otherwise the raw attribute text is used.
		int attributeResourceId = parser.getAttributeResourceValue(ns,
				attributeName, -1);
		if (attributeResourceId > 0) {
			attributeValue = context.getString(attributeResourceId);
		} else {
			attributeValue = parser.getAttributeValue(ns, attributeName);
		}

		// A missing attribute yields "", which the Connection URL getters then map to INVALID_URL.
		return attributeValue != null ? attributeValue : "";
	}

}
