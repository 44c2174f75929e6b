package com.midania.lightjson.implementations.elements;

import com.midania.lightjson.JsonElement;
import com.midania.lightjson.JsonException;
import com.midania.lightjson.JsonType;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the elements: every accessor throws JsonException unless the element's type overrides it.
 */
public abstract class JsonAbstractElement implements JsonElement {

	@Override
	public Object getData() {
		return getObjectData();
	}

	@Override
	public JsonElement get(int index) throws JsonException {
		throw unsupported("get(int)");
	}

	@Override
	public JsonElement get(String name) throws JsonException {
		throw unsupported("get(String)");
	}

	@Override
	public Iterator<JsonElement> iterator() throws JsonException {
		throw unsupported("iterator()");
	}

	@Override
	public int size() throws JsonException {
		throw unsupported("size()");
	}

	@Override
	public void add(Object object) throws JsonException {
		throw unsupported("add(Object)");
	}

	@Override
	public void add(String name, Object object) throws JsonException {
		throw unsupported("add(String, Object)");
	}

	private JsonException unsupported(String accessor) {
		return new JsonException(accessor + " does not apply to a JSON " + getType());
	}

	/**
	 * Turns a Java value into an element: an element stays as it is, maps and collections are
	 * converted with their contents.
	 */
	protected static JsonElement getJsonElementFromObject(Object object) throws JsonException {
		if (object instanceof JsonElement) {
			return (JsonElement) object;
		}
		if (object == null) {
			return new JsonValueElement(JsonType.NULL, null);
		}
		if (object instanceof String) {
			return new JsonValueElement(JsonType.STRING, object);
		}
		if (object instanceof Number) {
			return new JsonValueElement(JsonType.NUMBER, object);
		}
		if (object instanceof Boolean) {
			return new JsonValueElement(JsonType.BOOLEAN, object);
		}
		if (object instanceof Date) {
			return new JsonValueElement(JsonType.DATE, object);
		}
		if (object instanceof Map) {
			JsonObjectElement element = new JsonObjectElement(new LinkedHashMap<String, JsonElement>());
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
				element.add(String.valueOf(entry.getKey()), entry.getValue());
			}
			return element;
		}
		if (object instanceof Collection) {
			JsonArrayElement element = new JsonArrayElement();
			for (Object item : (Collection<?>) object) {
				element.add(item);
			}
			return element;
		}
		throw new JsonException("Cannot turn " + object.getClass().getName() + " into JSON");
	}
}
