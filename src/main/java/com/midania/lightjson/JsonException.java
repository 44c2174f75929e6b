package com.midania.lightjson;

public class JsonException extends Exception {

	public JsonException(String message) {
		super(message);
	}
}
