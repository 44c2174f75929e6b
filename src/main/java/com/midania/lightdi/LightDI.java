package com.midania.lightdi;

import com.midania.lightdi.annotations.Inject;
import com.midania.lightdi.annotations.Singleton;
import com.midania.lightdi.interfaces.Binder;
import com.midania.lightdi.interfaces.Injectable;
import com.midania.lightdi.interfaces.Injector;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Entry point of the library: one injector for the whole process.
 */
public final class LightDI {

	private static final InjectorImpl INJECTOR = new InjectorImpl();

	private LightDI() {
	}

	public static Binder binder() {
		return new BinderImpl();
	}

	public static Injector injector() {
		return INJECTOR;
	}

	private static class BinderImpl implements Binder {
		private final Map<Class<?>, Class<?>> _bindings = new HashMap<>();

		@Override
		public void bind(Class<?> type, String implementationName) throws ClassNotFoundException {
			Class<?> implementation = Class.forName(implementationName, false, LightDI.class.getClassLoader());
			if (!type.isAssignableFrom(implementation)) {
				throw new ClassCastException(implementationName + " does not implement " + type.getName());
			}
			_bindings.put(type, implementation);
		}

		@Override
		public <T> void bind(Class<T> type, Class<? extends T> implementation) {
			_bindings.put(type, implementation);
		}

		@Override
		public void finish() {
			synchronized (INJECTOR) {
				INJECTOR._bindings.putAll(_bindings);
			}
		}
	}

	/**
	 * Every method holds the injector's monitor, which is reentrant: building an object may build
	 * the objects it is injected with.
	 */
	private static class InjectorImpl implements Injector {
		private final Map<Class<?>, Class<?>> _bindings = new HashMap<>();
		private final Map<Class<?>, Object> _singletons = new HashMap<>();

		@Override
		public synchronized <T> void bind(Class<T> type, Class<? extends T> implementation) {
			_bindings.put(type, implementation);
		}

		@Override
		public synchronized <T> T createInstance(Class<T> type, Object... args) {
			Class<?> implementation = implementationOf(type);
			if (implementation == null) {
				return null;
			}
			Object instance;
			try {
				instance = construct(implementation, args);
				if (instance == null) {
					return null;
				}
				injectFields(instance);
			} catch (ReflectiveOperationException | IllegalArgumentException e) {
				return null;
			}
			if (isSingleton(type, implementation)) {
				_singletons.put(type, instance);
			}
			if (instance instanceof Injectable) {
				((Injectable) instance).onCreate();
			}
			return type.cast(instance);
		}

		@Override
		public synchronized <T> T getInstance(Class<T> type) {
			Object singleton = _singletons.get(type);
			if (singleton != null) {
				return type.cast(singleton);
			}
			return createInstance(type);
		}

		@Override
		public synchronized void clearSingletons() {
			_singletons.clear();
		}

		/**
		 * The bound class, or the type itself when it can be built; null otherwise.
		 */
		private Class<?> implementationOf(Class<?> type) {
			Class<?> implementation = _bindings.get(type);
			if (implementation == null && !type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
				implementation = type;
			}
			return implementation;
		}

		private static boolean isSingleton(Class<?> type, Class<?> implementation) {
			return type.isAnnotationPresent(Singleton.class) || implementation.isAnnotationPresent(Singleton.class);
		}

		/**
		 * Uses the first declared constructor, of any visibility, whose parameters accept the
		 * arguments; null when there is none.
		 */
		private static Object construct(Class<?> implementation, Object[] args) throws ReflectiveOperationException {
			for (Constructor<?> constructor : implementation.getDeclaredConstructors()) {
				if (!constructor.isSynthetic() && accepts(constructor.getParameterTypes(), args)) {
					constructor.setAccessible(true);
					return constructor.newInstance(args);
				}
			}
			return null;
		}

		private static boolean accepts(Class<?>[] parameters, Object[] args) {
			if (parameters.length != args.length) {
				return false;
			}
			for (int i = 0; i < args.length; i++) {
				Class<?> parameter = parameters[i].isPrimitive() ? boxed(parameters[i]) : parameters[i];
				if (args[i] == null ? parameters[i].isPrimitive() : !parameter.isInstance(args[i])) {
					return false;
				}
			}
			return true;
		}

		private static Class<?> boxed(Class<?> primitive) {
			if (primitive == int.class) return Integer.class;
			if (primitive == float.class) return Float.class;
			if (primitive == double.class) return Double.class;
			if (primitive == long.class) return Long.class;
			if (primitive == boolean.class) return Boolean.class;
			if (primitive == short.class) return Short.class;
			if (primitive == byte.class) return Byte.class;
			return Character.class;
		}

		/**
		 * Fills the @Inject fields of the class and its superclasses: a singleton type gets its
		 * shared instance, any other type a new one.
		 */
		private void injectFields(Object instance) throws IllegalAccessException {
			for (Class<?> c = instance.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (!field.isAnnotationPresent(Inject.class)) {
						continue;
					}
					Class<?> fieldType = field.getType();
					Class<?> implementation = implementationOf(fieldType);
					Object value = implementation == null ? null
							: isSingleton(fieldType, implementation) ? getInstance(fieldType) : createInstance(fieldType);
					field.setAccessible(true);
					field.set(instance, value);
					if (value instanceof Injectable) {
						((Injectable) value).onInject(instance);
					}
				}
			}
		}
	}
}
