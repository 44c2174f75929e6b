package com.midania.lightjson;

public interface JsonParser {

	JsonElement parse(String json) throws JsonException;
}
