/*
 * Gson adapter that writes a Date as one JSON number of epoch milliseconds and reads that number
 * back into a Date.
 */
package de.mibetix.pay.service;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Gson adapter for dates as epoch milliseconds
 */
public class JsonDate implements JsonSerializer<Date>, JsonDeserializer<Date> {

    @Override
    public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
        // A Date one second after the epoch is written as the number 1000.
        return new JsonPrimitive(date.getTime());
    }

    @Override
    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        // getAsLong fails on an element that is not a number, so only the numeric form written
        // above reads back.
        return new Date(json.getAsLong());
    }
}
