/*
 * Turns a JsonElement tree into JSON text by recursion: serialize starts a SerializerWorker on the
 * root, and each worker switches on its element's type, passing scalar values to SerializerUtil
 * and building objects and arrays by starting a fresh worker for every child. Recursion depth
 * equals the tree's nesting depth, and each level builds its text by string concatenation.
 */
package com.midania.lightjson.implementations.serializers;

import com.midania.lightjson.JsonElement;
import com.midania.lightjson.JsonSerializer;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

public class SerializerRecursive implements JsonSerializer {
	
	@Override
	public String serialize(JsonElement element) {
		return new SerializerWorker(element).compute();
	}
	
	private class SerializerWorker {
		
		private final JsonElement element;

		public SerializerWorker(JsonElement element) {
			this.element = element;
		}

		protected String compute() {
			if (element == null) {
				// A null element yields Java null, not the text null; inside an array, string
				// concatenation then appends the four letters null.
				return null;
			}
			switch (element.getType()) {
			case OBJECT:
				return serializeObject();
			case ARRAY:
				return serializeArray();
			case STRING:
				return SerializerUtil.serializeString((String)element.getData());
			case NUMBER:
				return SerializerUtil.serializeNumber((Number)element.getData());
			case BOOLEAN:
				return SerializerUtil.serializeBoolean((Boolean)element.getData());
			case DATE:
				return SerializerUtil.serializeDate((Date)element.getData());
			default:
				// Any type not listed above is written as the literal null.
				return "null";
			}
		}

		private String serializeObject() {
			String resObject = "";
			@SuppressWarnings("unchecked")
			Map<String, JsonElement> objectData = (Map<String, JsonElement>)element.getData();
			for (Map.Entry<String, JsonElement> childEntry: objectData.entrySet()) {
				SerializerWorker task =  new SerializerWorker(childEntry.getValue());
				String value = task.compute();
				// A comma goes before every entry but the first, so entries x and y give {x,y}.
				if (!resObject.isEmpty()) {
					resObject += ",";
				}
				String key = childEntry.getKey();
				resObject += SerializerUtil.serializeObjectEntry(key, value);
			}
			return "{" + resObject + "}";
		}

		private String serializeArray() {
			String resArray = "";
			@SuppressWarnings("unchecked")
			Collection<JsonElement> arrayData = (Collection<JsonElement>)element.getData();
			for (JsonElement child: arrayData) {
				SerializerWorker task =  new SerializerWorker(child);
				String value = task.compute();
				if (!resArray.isEmpty()) {
					resArray += ",";
				}
				resArray += value;
			}
			return "[" + resArray + "]";
		}
	}
}
