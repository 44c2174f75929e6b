/*
 * Marker annotation for methods, kept at runtime so reflection can read it; it declares no
 * elements.
 */
package ru.almedor.api.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
/**
 * аннотация неподдерживаемых методов
 * */
public @interface UnsupportedMethod {
}
