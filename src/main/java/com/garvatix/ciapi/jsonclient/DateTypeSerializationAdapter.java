package com.garvatix.ciapi.jsonclient;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Writes a date the way the server sends them: "/Date(ms)/", milliseconds since the epoch (UTC).
 */
public class DateTypeSerializationAdapter implements JsonSerializer<Date> {

	@Override
	public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
		return new JsonPrimitive("/Date(" + src.getTime() + ")/");
	}
}
