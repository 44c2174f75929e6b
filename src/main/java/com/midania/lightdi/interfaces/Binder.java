package com.midania.lightdi.interfaces;

/**
 * Collects bindings of types to their implementations; finish() hands them all to the injector.
 */
public interface Binder {

	/**
	 * Loads the class by its full name. Throws ClassNotFoundException when it does not exist and
	 * ClassCastException when it does not implement the type.
	 */
	void bind(Class<?> type, String implementationName) throws ClassNotFoundException;

	<T> void bind(Class<T> type, Class<? extends T> implementation);

	void finish();

}
