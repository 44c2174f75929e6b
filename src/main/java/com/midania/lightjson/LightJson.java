package com.midania.lightjson;

import com.midania.lightjson.annotations.JsonField;
import com.midania.lightjson.annotations.JsonObject;
import com.midania.lightjson.implementations.parsers.ParserSimple;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Entry point of the library.
 */
public final class LightJson {

	private static final LightJson INSTANCE = new LightJson();

	private LightJson() {
	}

	public static LightJson json() {
		return INSTANCE;
	}

	public Unmarshaller unmarshaller(String json) {
		return new Unmarshaller(json);
	}

	/**
	 * Fills a @JsonObject class from a JSON object. A field gets String, Integer, Double, Boolean,
	 * a nested @JsonObject class or an array of these; a missing key or a JSON null leaves it null,
	 * and a value of another kind throws JsonException.
	 */
	public static class Unmarshaller {
		private final String json;

		Unmarshaller(String json) {
			this.json = json;
		}

		public <T> T unmarshal(Class<T> type) throws JsonException {
			JsonElement root = new ParserSimple().parse(json);
			if (root.getType() != JsonType.OBJECT) {
				throw new JsonException("Expected a JSON object, found " + root.getType());
			}
			return type.cast(toObject(root, type, type.getSimpleName()));
		}

		private static Object toObject(JsonElement element, Class<?> type, String name) throws JsonException {
			if (element == null || element.getType() == JsonType.NULL) {
				return null;
			}
			if (type == String.class) {
				return expect(element, JsonType.STRING, name);
			}
			if (type == Integer.class) {
				return ((Number) expect(element, JsonType.NUMBER, name)).intValue();
			}
			if (type == Double.class) {
				return ((Number) expect(element, JsonType.NUMBER, name)).doubleValue();
			}
			if (type == Boolean.class) {
				return expect(element, JsonType.BOOLEAN, name);
			}
			if (type.isArray()) {
				expect(element, JsonType.ARRAY, name);
				Object array = Array.newInstance(type.getComponentType(), element.size());
				for (int i = 0; i < element.size(); i++) {
					Array.set(array, i, toObject(element.get(i), type.getComponentType(), name + "[" + i + "]"));
				}
				return array;
			}
			if (type.isAnnotationPresent(JsonObject.class)) {
				expect(element, JsonType.OBJECT, name);
				return fill(element, type, name);
			}
			throw new JsonException(name + ": " + type.getName() + " cannot be read from JSON");
		}

		private static Object expect(JsonElement element, JsonType type, String name) throws JsonException {
			if (element.getType() != type) {
				throw new JsonException(name + ": expected " + type + ", found " + element.getType());
			}
			return element.getData();
		}

		private static Object fill(JsonElement element, Class<?> type, String name) throws JsonException {
			try {
				Constructor<?> constructor = type.getDeclaredConstructor();
				constructor.setAccessible(true);
				Object object = constructor.newInstance();
				for (Field field : type.getDeclaredFields()) {
					JsonField jsonField = field.getAnnotation(JsonField.class);
					if (jsonField == null) {
						continue;
					}
					String key = jsonField.name().isEmpty() ? field.getName() : jsonField.name();
					JsonElement value = element.get(key);
					field.setAccessible(true);
					if (jsonField.type() == JsonType.RAW) {
						field.set(object, value == null || value.getType() == JsonType.NULL ? null : value);
					} else {
						field.set(object, toObject(value, field.getType(), name + "." + key));
					}
				}
				return object;
			} catch (ReflectiveOperationException e) {
				throw new JsonException(name + ": cannot build " + type.getName() + ": " + e);
			}
		}
	}
}
