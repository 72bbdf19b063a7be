package com.garvatix.ciapi.jsonclient;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;

/**
 * Represents deserializer of date from JSON structure: "/Date(ms)/" or "/Date(ms+hhmm)/". The
 * offset does not move the instant, which is the milliseconds.
 */
public class DateTypeAdapter implements JsonDeserializer<Date> {

	private final CalendarTypeAdapter calendarAdapter = new CalendarTypeAdapter();

	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// Same format and rules as CalendarTypeAdapter: JSON null or text in another format
		// gives null.
		Calendar calendar = calendarAdapter.deserialize(json, Calendar.class, context);
		return calendar == null ? null : calendar.getTime();
	}
}
