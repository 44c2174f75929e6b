package com.midania.lightjson.implementations;

import com.midania.lightjson.JsonElement;
import com.midania.lightjson.JsonException;
import com.midania.lightjson.JsonType;
import com.midania.lightjson.implementations.elements.JsonAbstractElement;
import com.midania.lightjson.implementations.elements.JsonArrayElement;
import com.midania.lightjson.implementations.elements.JsonObjectElement;
import com.midania.lightjson.implementations.elements.JsonValueElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The root of a JSON text, parsed whole in the constructor. Every call goes to the parsed root
 * element. Objects keep their keys in the text's order.
 */
public class ElementImpl extends JsonAbstractElement implements JsonElement {

	private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");

	private final String text;
	private int position = 0;
	private final JsonElement root;

	public ElementImpl(String json) throws JsonException {
		if (json == null) {
			throw new JsonException("No JSON text");
		}
		text = json;
		root = parseValue();
		skipWhitespace();
		if (position < text.length()) {
			throw error("Unexpected character '" + text.charAt(position) + "' after the JSON value");
		}
	}

	private JsonException error(String message) {
		return new JsonException(message + " at position " + position);
	}

	private void skipWhitespace() {
		while (position < text.length() && " \t\r\n".indexOf(text.charAt(position)) >= 0) {
			position++;
		}
	}

	private char next() throws JsonException {
		if (position >= text.length()) {
			throw error("Unexpected end of JSON text");
		}
		return text.charAt(position);
	}

	private void expect(char c) throws JsonException {
		if (next() != c) {
			throw error("Expected '" + c + "' but found '" + next() + "'");
		}
		position++;
	}

	private JsonElement parseValue() throws JsonException {
		skipWhitespace();
		char c = next();
		switch (c) {
		case '{':
			return parseObject();
		case '[':
			return parseArray();
		case '"':
			return new JsonValueElement(JsonType.STRING, parseString());
		case 't':
			return parseLiteral("true", JsonType.BOOLEAN, Boolean.TRUE);
		case 'f':
			return parseLiteral("false", JsonType.BOOLEAN, Boolean.FALSE);
		case 'n':
			return parseLiteral("null", JsonType.NULL, null);
		default:
			if (c == '-' || (c >= '0' && c <= '9')) {
				return parseNumber();
			}
			throw error("Unexpected character '" + c + "'");
		}
	}

	private JsonElement parseObject() throws JsonException {
		expect('{');
		Map<String, JsonElement> members = new LinkedHashMap<>();
		skipWhitespace();
		if (next() == '}') {
			position++;
			return new JsonObjectElement(members);
		}
		while (true) {
			skipWhitespace();
			String key = parseString();
			skipWhitespace();
			expect(':');
			members.put(key, parseValue());
			skipWhitespace();
			if (next() == '}') {
				position++;
				return new JsonObjectElement(members);
			}
			expect(',');
		}
	}

	private JsonElement parseArray() throws JsonException {
		expect('[');
		List<JsonElement> items = new ArrayList<>();
		skipWhitespace();
		if (next() == ']') {
			position++;
			return new JsonArrayElement(items);
		}
		while (true) {
			items.add(parseValue());
			skipWhitespace();
			if (next() == ']') {
				position++;
				return new JsonArrayElement(items);
			}
			expect(',');
		}
	}

	private String parseString() throws JsonException {
		expect('"');
		StringBuilder result = new StringBuilder();
		while (true) {
			char c = next();
			position++;
			if (c == '"') {
				return result.toString();
			}
			if (c < 0x20) {
				position--;
				throw error("Control character in string");
			}
			if (c != '\\') {
				result.append(c);
				continue;
			}
			char escaped = next();
			position++;
			switch (escaped) {
			case '"': result.append('"'); break;
			case '\\': result.append('\\'); break;
			case '/': result.append('/'); break;
			case 'b': result.append('\b'); break;
			case 'f': result.append('\f'); break;
			case 'n': result.append('\n'); break;
			case 'r': result.append('\r'); break;
			case 't': result.append('\t'); break;
			case 'u':
				if (position + 4 > text.length()) {
					throw error("Unexpected end of JSON text");
				}
				try {
					result.append((char) Integer.parseInt(text.substring(position, position + 4), 16));
				} catch (NumberFormatException e) {
					throw error("Wrong unicode escape");
				}
				position += 4;
				break;
			default:
				position--;
				throw error("Wrong escape '\\" + escaped + "'");
			}
		}
	}

	/**
	 * A number without fraction or exponent is a Long while it fits, any other a Double.
	 */
	private JsonElement parseNumber() throws JsonException {
		int start = position;
		while (position < text.length() && "+-0123456789.eE".indexOf(text.charAt(position)) >= 0) {
			position++;
		}
		String number = text.substring(start, position);
		if (!NUMBER.matcher(number).matches()) {
			position = start;
			throw error("Malformed number '" + number + "'");
		}
		Number value;
		try {
			value = number.matches("-?[0-9]+") ? (Number) Long.valueOf(number) : (Number) Double.valueOf(number);
		} catch (NumberFormatException e) {
			value = Double.valueOf(number);
		}
		return new JsonValueElement(JsonType.NUMBER, value);
	}

	private JsonElement parseLiteral(String literal, JsonType type, Object value) throws JsonException {
		if (!text.startsWith(literal, position)) {
			throw error("Unexpected character '" + next() + "'");
		}
		position += literal.length();
		return new JsonValueElement(type, value);
	}

	@Override
	public JsonType getType() {
		return root.getType();
	}

	@Override
	public Object getObjectData() {
		return root.getObjectData();
	}

	@Override
	public JsonElement get(int index) throws JsonException {
		return root.get(index);
	}

	@Override
	public JsonElement get(String name) throws JsonException {
		return root.get(name);
	}

	@Override
	public Iterator<JsonElement> iterator() throws JsonException {
		return root.iterator();
	}

	@Override
	public int size() throws JsonException {
		return root.size();
	}

	@Override
	public void add(Object object) throws JsonException {
		root.add(object);
	}

	@Override
	public void add(String name, Object object) throws JsonException {
		root.add(name, object);
	}
}
