/*
 * Builds a Gson with the same adapter registrations the app uses, then checks three things. It
 * reads both WCF date shapes into Calendar and Date, returns null for other text and JSON null,
 * and round-trips a Date through writing and reading.
 */
package com.garvatix.ciapi.jsonclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/**
 * WCF dates ("/Date(ms)/", "/Date(ms+hhmm)/") as the app's Gson reads and writes them.
 */
public class WcfDateAdaptersTest {

	private final Gson gson = new GsonBuilder().registerTypeAdapter(Calendar.class, new CalendarTypeAdapter())
			.registerTypeAdapter(Date.class, new DateTypeAdapter())
			.registerTypeAdapter(Date.class, new DateTypeSerializationAdapter())
			.create();

	@Test
	public void readsMillisecondsWithAndWithoutOffset() {
		Calendar plain = gson.fromJson("\"/Date(1700000000000)/\"", Calendar.class);
		assertEquals(1700000000000L, plain.getTimeInMillis());
		// Without an offset, the calendar's zone has raw offset 0.
		assertEquals(0, plain.getTimeZone().getRawOffset());

		Calendar withOffset = gson.fromJson("\"/Date(1700000000000+0100)/\"", Calendar.class);
		assertEquals(1700000000000L, withOffset.getTimeInMillis());
		// The offset sets only the calendar's zone. The instant stays 1700000000000, the same as
		// without it.
		assertEquals(TimeZone.getTimeZone("GMT+0100").getRawOffset(), withOffset.getTimeZone().getRawOffset());

		assertEquals(1700000000000L, gson.fromJson("\"/Date(1700000000000)/\"", Date.class).getTime());
		// A Date carries no zone, so -0500 leaves the instant 1700000000000 unchanged.
		assertEquals(1700000000000L, gson.fromJson("\"/Date(1700000000000-0500)/\"", Date.class).getTime());
	}

	@Test
	public void otherTextAndNullReadAsNull() {
		// ISO 8601 text is not read as a date; it yields null instead of throwing.
		assertNull(gson.fromJson("\"2023-11-14T22:13:20Z\"", Calendar.class));
		assertNull(gson.fromJson("\"2023-11-14T22:13:20Z\"", Date.class));
		assertNull(gson.fromJson("null", Date.class));
	}

	@Test
	public void writesDatesInTheFormItReads() {
		String json = gson.toJson(new Date(1700000000000L));
		// A Date writes as bare milliseconds with no offset part.
		assertEquals("\"/Date(1700000000000)/\"", json);
		assertEquals(1700000000000L, gson.fromJson(json, Date.class).getTime());
	}
}
