/*
 * Wraps a JSON object as a name-to-element map; get, iterator, size and add all go to that map,
 * and add converts each value with the inherited getJsonElementFromObject.
 */
package com.midania.lightjson.implementations.elements;

import com.midania.lightjson.JsonElement;
import com.midania.lightjson.JsonException;
import com.midania.lightjson.JsonType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JsonObjectElement extends JsonAbstractElement implements JsonElement {
	private static final JsonType type = JsonType.OBJECT;
	private Map<String, JsonElement> data;
	
	public JsonObjectElement() {
		this.data = new HashMap<>();
	}
	public JsonObjectElement(Map<String, JsonElement> data) {
		// Keeps the caller's map itself, not a copy, and accepts null, in which case get,
		// iterator, size and add throw JsonException.
		this.data = data;
	}
	
	@Override
	public JsonType getType() {
		return type;
	}

	@Override
	public Object getObjectData() {
		return data;
	}

	@Override
	public JsonElement get(String name) throws JsonException {
		if (data == null) {
			throw new JsonException("Data is missing");
		}
		// A name with no entry gives null rather than an exception.
		return data.get(name);
	}

	@Override
	public Iterator<JsonElement> iterator() throws JsonException {
		if (data == null) {
			throw new JsonException("Data is missing");
		}
		// Yields only the values, in the map's own iteration order; the names are not visited.
		return data.values().iterator();
	}

	@Override
	public int size() throws JsonException {
		if (data == null) {
			throw new JsonException("Data is missing");
		}
		return data.size();
	}

	@Override
	public void add(String name, Object object) throws JsonException {
		if (data == null) {
			throw new JsonException("Data is missing");
		}
		// An existing name is replaced, so adding the same name twice keeps only the last value.
		data.put(name, getJsonElementFromObject(object));
	}
}
