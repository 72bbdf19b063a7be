/*
 * Wraps a Gson syntax error, using its message (or "Parse exception") as the cause message and
 * passing the raw data to ApiException's JSON parsing.
 */
package com.garvatix.ciapi.jsonclient;

import com.google.gson.JsonSyntaxException;

public class GsonParseException extends ApiException {

    private static final long serialVersionUID = -9088790377206707199L;

    public GsonParseException(JsonSyntaxException jsonEx, String data) {
        super(jsonEx != null && jsonEx.getMessage() != null ? jsonEx.getMessage() : "Parse exception", data);
        System.out.println(getMessage());
    }
}
