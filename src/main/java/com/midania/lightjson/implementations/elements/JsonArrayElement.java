/*
 * Wraps a JSON array as an ordered list of child elements that is read by index, by iteration and
 * by size, and grows through add, which converts each value with the inherited
 * getJsonElementFromObject. Both constructors assign a new ArrayList, so data is not null after
 * construction in this class.
 */
package com.midania.lightjson.implementations.elements;

import com.midania.lightjson.JsonElement;
import com.midania.lightjson.JsonException;
import com.midania.lightjson.JsonType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class JsonArrayElement extends JsonAbstractElement implements JsonElement {
	private static final JsonType type = JsonType.ARRAY;
	private List<JsonElement> data;
	
	public JsonArrayElement() {
		this.data = new ArrayList<>();
	}
	public JsonArrayElement(Collection<JsonElement> data) {
		// Copies the given collection, so later changes to the caller's collection do not reach
		// this array; a null collection makes the ArrayList constructor throw
		// NullPointerException.
		this.data = new ArrayList<>(data);
	}
	
	@Override
	public JsonType getType() {
		return type;
	}

	@Override
	public Object getObjectData() {
		// Returns the live list, not a copy, so a caller that changes it changes this array.
		return data;
	}

	@Override
	public JsonElement get(int index) throws JsonException {
		if (data == null) {
			throw new JsonException("Data is missing");
		}
		// An index outside 0 to size minus 1 throws IndexOutOfBoundsException from the list, not
		// JsonException.
		return data.get(index);
	}

	@Override
	public Iterator<JsonElement> iterator() throws JsonException {
		if (data == null) {
			throw new JsonException("Data is missing");
		}
		return data.iterator();
	}

	@Override
	public int size() throws JsonException {
		if (data == null) {
			throw new JsonException("Data is missing");
		}
		return data.size();
	}

	@Override
	public void add(Object object) throws JsonException {
		if (data == null) {
			throw new JsonException("Data is missing");
		}
		data.add(getJsonElementFromObject(object));
	}
}
