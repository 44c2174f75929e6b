package com.midania.lightjson.implementations.elements;

import com.midania.lightjson.JsonElement;
import com.midania.lightjson.JsonType;

/**
 * A plain value: a string, number, boolean, date or null.
 */
public class JsonValueElement extends JsonAbstractElement implements JsonElement {
	private final JsonType type;
	private final Object data;

	public JsonValueElement(JsonType type, Object data) {
		this.type = type;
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
}
