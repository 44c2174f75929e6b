/*
 * Tests a JSON library end to end. Text is parsed by ParserSimple into a JsonElement tree and
 * written back by SerializerRecursive. Elements built from Java values are serialized and then
 * reparsed, and LightJson's unmarshaller fills the fields of annotated classes. The parse and
 * serialize helpers create a new parser or serializer on each call, so no state is carried between
 * tests. Room and Door give the unmarshal tests a nested target with an array of annotated
 * objects, a renamed key, a raw subtree, and fields that are absent or not annotated.
 */
package com.midania.lightjson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.midania.lightjson.annotations.JsonField;
import com.midania.lightjson.annotations.JsonObject;
import com.midania.lightjson.implementations.elements.JsonArrayElement;
import com.midania.lightjson.implementations.elements.JsonObjectElement;
import com.midania.lightjson.implementations.parsers.ParserSimple;
import com.midania.lightjson.implementations.serializers.SerializerRecursive;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

public class LightJsonTest {

	/**
	 * Unmarshal target. ignored has no JsonField, so it stays null even though the text has an
	 * "ignored" key. missing stays null when its key holds null.
	 */
	@JsonObject
	static class Room {
		@JsonField String name;
		/**
		 * The name attribute maps the key "h" onto this field, so the text must use "h" rather
		 * than the field's own name.
		 */
		@JsonField(name = "h") Double height;
		@JsonField Integer floor;
		@JsonField Boolean open;
		@JsonField Door[] doors;
		/**
		 * RAW keeps the value as a JsonElement subtree instead of converting it, which is why the
		 * test can read [[1, 2]] through get(0).get(1).
		 */
		@JsonField(type = JsonType.RAW) JsonElement shape;
		@JsonField String missing;
		String ignored;
	}

	@JsonObject
	static class Door {
		@JsonField Integer width;
	}

	private static JsonElement parse(String json) throws JsonException {
		return new ParserSimple().parse(json);
	}

	private static String serialize(JsonElement element) {
		return new SerializerRecursive().serialize(element);
	}

	@Test
	public void parsedTextIsWrittenBackAsTheSameTree() throws JsonException {
		// One document covers surrounding whitespace, the unicode, quote, newline, tab, solidus
		// and backslash escapes, a negative integer, an exponent, all three literals, and empty
		// containers.
		JsonElement tree = parse(" {\"name\": \"Caf\\u00e9 \\\"A\\\"\\n\\t/\\\\\", \"n\": -12, \"x\": 3.25e2, \"ok\": true,"
				+ " \"no\": false, \"none\": null, \"list\": [1, [], {}, \"\"], \"empty\": {}} ");

		assertEquals("Café \"A\"\n\t/\\", tree.get("name").getData());
		// Integers come back as Long and 3.25e2 as the Double 325.0, so the expected values carry
		// those types for assertEquals to match.
		assertEquals(-12L, tree.get("n").getData());
		assertEquals(325.0, tree.get("x").getData());
		assertEquals(JsonType.NULL, tree.get("none").getType());
		assertEquals(4, tree.get("list").size());
		String written = serialize(tree);
		// Comparing the text with its own reparse and reserialization checks that output is stable
		// after one round trip, without pinning the spacing or escaping the serializer picks.
		assertEquals(written, serialize(parse(written)));
		assertEquals("Café \"A\"\n\t/\\", parse(written).get("name").getData());
	}

	@Test
	public void malformedTextIsRejectedWithItsPosition() {
		// Each text fails differently: empty input, unclosed object, missing colon, unquoted key,
		// trailing comma, missing comma, unterminated string, raw newline inside a string, unknown
		// escape, cut literal, leading zero, bare fraction point, lone minus, and content after
		// the value.
		for (String text : Arrays.asList("", "{", "{\"a\" 1}", "{a: 1}", "[1,]", "[1 2]", "\"abc", "\"a\nb\"", "\"\\x\"",
				"tru", "01", "1.", "-", "{} x")) {
			try {
				parse(text);
				fail("accepted " + text);
			} catch (JsonException e) {
				// Only the word position is required in the message. The message is also passed as
				// the assertion text, so a failure shows it.
				assertTrue(e.getMessage(), e.getMessage().contains("position"));
			}
		}
	}

	@Test
	public void elementsTakeJavaValuesAndRefuseAccessorsOfOtherTypes() throws JsonException {
		JsonObjectElement object = new JsonObjectElement();
		// add converts the List into nested elements. The test later expects index 2 to come back
		// as NULL and index 3 as an object with key k.
		object.add("list", Arrays.asList(1, "a", null, Collections.singletonMap("k", true)));
		object.add("date", new Date(0));
		JsonElement back = parse(serialize(object));

		// The Date is written as an ISO-8601 UTC string, and Date(0) is the epoch, which gives
		// this exact text.
		assertEquals("1970-01-01T00:00:00.000Z", back.get("date").getData());
		assertEquals(true, back.get("list").get(3).get("k").getData());
		assertEquals(JsonType.NULL, back.get("list").get(2).getType());
		// An array asked by key, an object asked by index and a string asked by key must each
		// throw JsonException. The branch picks the accessor that does not fit the element's type.
		for (JsonElement element : Arrays.asList(new JsonArrayElement(), object, back.get("date"))) {
			try {
				if (element.getType() == JsonType.OBJECT) {
					element.get(0);
				} else {
					element.get("key");
				}
				fail("accessor of another type answered");
			} catch (JsonException expected) {
			}
		}
	}

	@Test
	public void unmarshalFillsAnnotatedFields() throws JsonException {
		Room room = LightJson.json().unmarshaller("{\"name\": \"Hall\", \"h\": 2.5, \"floor\": 3, \"open\": true,"
				+ " \"doors\": [{\"width\": 90}, {\"width\": null}], \"shape\": [[1, 2]], \"ignored\": \"x\", \"missing\": null}").unmarshal(Room.class);

		assertEquals("Hall", room.name);
		// h = 2.5 arrives through the renamed field height, and "floor" becomes an Integer
		// although the parser yields Long for whole numbers.
		assertEquals(2.5, room.height, 0);
		assertEquals(3, (int) room.floor);
		assertTrue(room.open);
		assertEquals(90, (int) room.doors[0].width);
		assertNull(room.doors[1].width);
		assertEquals(2L, room.shape.get(0).get(1).getData());
		assertNull(room.missing);
		assertNull(room.ignored);
	}

	@Test
	public void unmarshalRejectsValuesOfTheWrongKind() {
		// Each text offers a value the target cannot take: a number for a String, a string for an
		// Integer, an object for an array, a number for a Door, an array at the top, and text that
		// is not JSON.
		for (String text : Arrays.asList("{\"name\": 5}", "{\"floor\": \"3\"}", "{\"doors\": {}}", "{\"doors\": [1]}", "[1]", "Hall")) {
			try {
				LightJson.json().unmarshaller(text).unmarshal(Room.class);
				fail("accepted " + text);
			} catch (JsonException expected) {
			}
		}
	}
}
