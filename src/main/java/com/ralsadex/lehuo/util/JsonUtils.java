/*
 * Gson wrappers that turn JSON into objects or lists and back. After printing any exception they
 * return null, or an empty string for toJson. The shared instance maps Java field names to lower
 * case with underscores, so a field userName reads and writes the key user_name. Overloads that
 * take a policy build a new Gson per call with that policy instead.
 */
package com.ralsadex.lehuo.util;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class JsonUtils {
    /**
     * Field initialisers run before the static block in textual order, so builder already exists
     * when the block configures it.
     */
    private static GsonBuilder builder = new GsonBuilder();
	private static Gson gson = null;

	static {
		builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        gson = builder.create();
	}

	public static <T> T fromJson(String msg, Class<T> classOfT) {
		T t = null;
		try {
			t = gson.fromJson(msg, classOfT);
		} catch (Exception e) {
		    e.printStackTrace();
        }
		return t;
	}

	public static <T> T fromJson(String msg, Class<T> classOfT, FieldNamingPolicy policy) {
		T t = null;
		try {
            GsonBuilder builder = new GsonBuilder();
            builder.setFieldNamingPolicy(policy);
            Gson gson = builder.create();
			t = gson.fromJson(msg, classOfT);
		} catch (Exception e) {
		    e.printStackTrace();
        }
		return t;
	}


	/**
	 * getParameterized builds a List of classOfT, so elements come back as that class instead of
	 * generic maps. Gson fills a List target with an ArrayList, which matches the return type.
	 */
	public static <T> ArrayList<T> fromJsonToList(String msg, Class<T> classOfT) {
		ArrayList<T> list = null;
		try {
			Type type = TypeToken.getParameterized(List.class, classOfT).getType();
			list = gson.fromJson(msg, type);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	public static <T> ArrayList<T> fromJsonToList(String msg, Class<T> classOfT, FieldNamingPolicy policy) {
		ArrayList<T> list = null;
		try {
            GsonBuilder builder = new GsonBuilder();
            builder.setFieldNamingPolicy(policy);
            Gson gson = builder.create();
			Type type = TypeToken.getParameterized(List.class, classOfT).getType();
			list = gson.fromJson(msg, type);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	public static String toJson(Object objectOfJson) {
		String jsonStr = "";

		try {
			jsonStr = gson.toJson(objectOfJson);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonStr;
	}

	/**
	 * The result is cast to whatever T the caller expects without a check. A mismatch therefore
	 * throws ClassCastException at the call site, outside this catch.
	 */
	public static <T> T fromJson(String json, Type type) {
		T t = null;
		try {
			t = gson.fromJson(json, type);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return t;
	}

	public static String toJson(Object objectOfJson, FieldNamingPolicy policy) {
		String jsonStr = "";
		try {
            GsonBuilder builder = new GsonBuilder();
            builder.setFieldNamingPolicy(policy);
			Gson gson = builder.create();
			jsonStr = gson.toJson(objectOfJson);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonStr;
	}
}
