package com.midania.lightjson;

import java.util.Iterator;

/**
 * One node of a JSON tree. An accessor that does not fit the element's type throws JsonException.
 */
public interface JsonElement {

	JsonType getType();

	/**
	 * A Map of String to JsonElement for an object, a List of JsonElement for an array, the value
	 * itself otherwise.
	 */
	Object getData();

	/**
	 * What getData returns; the elements override it.
	 */
	Object getObjectData();

	JsonElement get(int index) throws JsonException;

	JsonElement get(String name) throws JsonException;

	Iterator<JsonElement> iterator() throws JsonException;

	int size() throws JsonException;

	void add(Object object) throws JsonException;

	void add(String name, Object object) throws JsonException;
}
