/*
 * Gson deserializer that turns strings of the form "/Date(milliseconds[offset])/" into a Calendar
 * set to that instant, with its time zone built from the optional offset. JSON null and strings of
 * any other form give null.
 */
package com.garvatix.ciapi.jsonclient;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents deserializer of date from JSON structure
 */
public class CalendarTypeAdapter implements JsonDeserializer<Calendar> {

	@Override
	public Calendar deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		if (json.isJsonNull()){
			return null;
		}

		// The leading "-*" keeps a minus sign in the milliseconds group: for "/Date(-5000)/" group
		// 2 is "-5000", and the lazy ".*?" lets a trailing "+0100" fall into group 3.
		String sPattern = "\\/(Date\\((-*.*?)([\\+\\-].*)?\\))\\/"; 
		Pattern pattern = Pattern.compile(sPattern);
		Matcher matcher = pattern.matcher(json.getAsJsonPrimitive().getAsString());

		if (matcher.matches()) {
			String timezone = matcher.group(3);
			// On a full match, replacing with "$2" leaves only the milliseconds text, e.g. "1000"
			// from "/Date(1000+0100)/".
			String milliSeconds = matcher.replaceAll("$2");

			// "+0100" gives zone "GMT+0100"; with no offset the ID becomes "GMTnull", which
			// TimeZone does not recognise and replaces with GMT.
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT" + timezone));
			calendar.setTimeInMillis(Long.valueOf(milliSeconds));
			return calendar;
		} else {
			return null;
		}
	}
}
