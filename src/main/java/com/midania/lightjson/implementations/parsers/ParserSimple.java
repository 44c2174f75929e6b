/*
 * Parses by handing the whole JSON text to the ElementImpl constructor and returning that element;
 * no other work happens here.
 */
package com.midania.lightjson.implementations.parsers;

import com.midania.lightjson.JsonElement;
import com.midania.lightjson.JsonException;
import com.midania.lightjson.JsonParser;
import com.midania.lightjson.implementations.ElementImpl;

public class ParserSimple implements JsonParser {

	@Override
	public JsonElement parse(String json) throws JsonException {
		return new ElementImpl(json);
	}
}
