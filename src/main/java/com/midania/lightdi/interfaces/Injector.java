package com.midania.lightdi.interfaces;

/**
 * Builds objects of bound types and keeps the shared instances of singleton types. Safe to call
 * from several threads.
 */
public interface Injector {

	<T> void bind(Class<T> type, Class<? extends T> implementation);

	/**
	 * Builds the bound class with the constructor that accepts the arguments, fills its injected
	 * fields and calls onCreate. A new instance of a singleton type becomes that type's singleton.
	 * Returns null when the class cannot be built.
	 */
	<T> T createInstance(Class<T> type, Object... args);

	/**
	 * The singleton of the type, built with no arguments the first time; null when it cannot be
	 * built.
	 */
	<T> T getInstance(Class<T> type);

	/**
	 * Forgets every singleton; the bindings stay.
	 */
	void clearSingletons();

}
