/*
 * Hands out two shared Gson instances: a plain one, and one that writes and reads java.util.Date
 * as epoch milliseconds.
 */
package com.elvania.imenu4u.pos.commonapp.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.Date;

public class GsonUtil {
	/**
	 * Writes Dates in Gson's default text form, which the date-adapter instance cannot read back
	 * as a long, so read text with the instance that wrote it.
	 */
	private static final Gson gson = new Gson();
	/** Dates as epoch milliseconds. */
	private static final Gson gsonWithDate = new GsonBuilder()
			.registerTypeAdapter(Date.class, (JsonSerializer<Date>) (src, type, ctx) -> new JsonPrimitive(src.getTime()))
			.registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, ctx) -> new Date(json.getAsLong()))
			.create();

	public static Gson getGson() {
		return gson;
	}

	public static Gson getGsonWithDateTypeAdapter() {
		return gsonWithDate;
	}
}
