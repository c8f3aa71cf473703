/*
 * Converts between JSON text and objects with Jackson, building a new mapper on every call that
 * maps only explicitly annotated properties. Read failures print a stack trace and yield null,
 * while write failures silently yield an empty string.
 */
package com.quanetia.trainchinese.shared.utils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A wrapper class for Jackson's JSON library.
 */
public class TCJSONUtils
{
	// auto-detection of fields, getters, setters and creators is off, so only explicitly annotated properties are used
	private static ObjectMapper newMapper()
	{
		ObjectMapper mapper = new ObjectMapper();
		mapper.setVisibilityChecker(mapper.getSerializationConfig()
				.getDefaultVisibilityChecker().withFieldVisibility(JsonAutoDetect.Visibility.NONE)
				.withGetterVisibility(JsonAutoDetect.Visibility.NONE)
				.withSetterVisibility(JsonAutoDetect.Visibility.NONE)
				.withCreatorVisibility(JsonAutoDetect.Visibility.NONE));
		return mapper;
	}

	public static <T> T fromJSONString(String sourceString, Class<T> c)
	{
		if (sourceString == null) {
			return null;
		}
		ObjectMapper mapper = newMapper();
		try {
			// Any IOException, such as malformed JSON or a type mismatch, is caught and becomes
			// null, the same result as a null source.
			return mapper.readValue(sourceString, c);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static <T> T fromJSONString(String sourceString, TypeReference<T> typeToBeEncoded)
	{
		if (sourceString == null) {
			return null;
		}

		ObjectMapper mapper = newMapper();
		try {
			// The TypeReference keeps generic parameters, such as a list's element type, that a
			// plain Class cannot carry.
			return mapper.readValue(sourceString, typeToBeEncoded);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String toJSONString(Object sourceObject)
	{
		ObjectMapper mapper = newMapper();

		try {
			return mapper.writeValueAsString(sourceObject);
		} catch (JsonProcessingException e) {
			return "";
		}
	}

	/**
	 * Java picks this overload over the Object one only when the argument's static type is
	 * ArrayList<Object>; both use the same mapper, so the JSON produced is the same.
	 */
	public static String toJSONString(ArrayList<Object> objs)
	{
		ObjectMapper mapper = newMapper();
		try {
			return mapper.writeValueAsString(objs);
		} catch (JsonProcessingException e) {
			return "";
		}
	}
}
