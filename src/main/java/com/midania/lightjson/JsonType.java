package com.midania.lightjson;

/**
 * Kinds of JSON elements. RAW is no element's kind: a field marked with it keeps the element itself.
 */
public enum JsonType {
	OBJECT,
	ARRAY,
	STRING,
	NUMBER,
	BOOLEAN,
	DATE,
	NULL,
	RAW
}
