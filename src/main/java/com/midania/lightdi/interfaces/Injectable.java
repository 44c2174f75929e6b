package com.midania.lightdi.interfaces;

/**
 * Callbacks of an object that the injector builds or injects.
 */
public interface Injectable {

	/**
	 * Called once the object is built and all its fields are injected.
	 */
	void onCreate();

	/**
	 * Called on an injected value with the object it was injected into.
	 */
	void onInject(Object parent);

}
