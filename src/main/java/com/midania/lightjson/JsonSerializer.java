package com.midania.lightjson;

public interface JsonSerializer {

	String serialize(JsonElement element);
}
