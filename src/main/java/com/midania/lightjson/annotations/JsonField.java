package com.midania.lightjson.annotations;

import com.midania.lightjson.JsonType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field that the unmarshaller fills from the key of the same name, or from name().
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonField {

	String name() default "";

	/**
	 * OBJECT, the default, maps the value onto the field's own Java type; RAW keeps the element.
	 */
	JsonType type() default JsonType.OBJECT;
}
