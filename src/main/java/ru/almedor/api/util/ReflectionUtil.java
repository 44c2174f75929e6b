/*
 * Reads and writes fields, calls methods and builds objects by name through reflection, lifting
 * access checks with setAccessible first. Lookups use getDeclaredField, getDeclaredMethod or
 * getDeclaredConstructor on the given class or the object's runtime class, so members inherited
 * from a superclass are not found. Caught failures are logged under TAG and turned into null or a
 * no-op, so a null from a getter cannot be told apart from a field holding null.
 */
package ru.almedor.api.util;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public final class ReflectionUtil {

    private static final String TAG = "ReflectionUtil";

    /**
     * Reads a static field declared on clazz itself, passing null as the target; a non-static
     * field makes get throw IllegalArgumentException, which is logged and gives null.
     */
    public static <T> T getFieldValue(Class<?> clazz, String field) {
        Object result;
        try {
            Field f = clazz.getDeclaredField(field);
            f.setAccessible(true);
            if (!f.isAccessible()) {
                return null;
            } else {
                result = f.get(null);
            }
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException
                | IllegalAccessException e) {
            Log.e(TAG, "Error Getting Field " + field + ": ", e);
            return null;
        }
        return GenericUtil.cast(result);

    }

    /**
     * Looks the field up on the object's runtime class, so for an instance of a subclass a field
     * declared in a parent class raises NoSuchFieldException and null is returned.
     */
    public static <T> T getFieldValue(Object object, String field) {
        Object result;
        try {
            Field f = object.getClass().getDeclaredField(field);
            f.setAccessible(true);
            if (!f.isAccessible()) {
                return null;
            } else {
                result = f.get(object);
            }
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException
                | IllegalAccessException e) {
            Log.e(TAG, "Error Getting Field " + field + ": ", e);
            return null;
        }
        return GenericUtil.cast(result);
    }

    /**
     * Finds a no-argument method declared on the runtime class; exceptions thrown inside it arrive
     * as InvocationTargetException and, like lookup errors, are logged and give null, as does a
     * void method.
     */
    public static Object invokeMethod(Object obj, String func) {
        try {
            Method method = obj.getClass().getDeclaredMethod(func);
            method.setAccessible(true);
            return method.invoke(obj);
        } catch (Exception e) {
            Log.e(TAG, "Error Invoke Method " + func + ": ", e);
        }
        return null;
    }

    /**
     * Parameter types come from the arguments' runtime classes and must match the declaration
     * exactly: passing an Integer finds only a method declared with Integer, not int or Number. A
     * null argument makes getClass throw; that is caught too and gives null.
     */
    public static Object invokeMethod(Object obj, String func, Object... args) {
        try {
            Class<?>[] argClasses = new Class<?>[args.length];
            for (int i = 0; i < args.length; ++i) {
                argClasses[i] = args[i].getClass();
            }

            Method method = obj.getClass().getDeclaredMethod(func, argClasses);
            method.setAccessible(true);
            return method.invoke(obj, args);
        } catch (Exception e) {
            Log.e(TAG, "Error Invoke Method " + func + ": ", e);
        }
        return null;
    }

    /**
     * Static counterpart of the no-argument call: invoke gets a null target.
     */
    public static Object invokeMethod(Class<?> clazz, String func) {
        try {
            Method method = clazz.getDeclaredMethod(func);
            method.setAccessible(true);
            return method.invoke(null);
        } catch (Exception e) {
            Log.e(TAG, "Error Invoke Method " + func + ": ", e);
        }
        return null;
    }

    /**
     * Same exact-type matching as the instance version, invoked with a null target, so only static
     * methods succeed.
     */
    public static Object invokeMethod(Class<?> clazz, String func, Object... args) {
        try {
            Class<?>[] argClasses = new Class<?>[args.length];
            for (int i = 0; i < args.length; ++i) {
                argClasses[i] = args[i].getClass();
            }

            Method method = clazz.getDeclaredMethod(func, argClasses);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (Exception e) {
            Log.e(TAG, "Error Invoke Method " + func + ": ", e);
        }
        return null;
    }

    /**
     * Loads the class named packageName + "." + className and calls its declared no-argument
     * constructor, which may be private.
     */
    public static <T> T createInstance(String packageName, String className) {
        Object result;
        try {
            final Class<?> clazz = Class.forName(packageName + "." + className);
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            result = constructor.newInstance();
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException
                | InstantiationException | IllegalAccessException e) {
            Log.e(TAG, "Error Instantiating " + className + ": ", e);
            return null;
        }

        return GenericUtil.cast(result);
    }

    /**
     * Tries the constructor whose parameter types exactly equal the arguments' runtime classes,
     * then falls back to the last declared constructor with the same parameter count.
     */
    public static <T> T createInstance(String packageName, String className, Object... args) {
        Object result;
        try {
            final Class<?> clazz = Class.forName(packageName + "." + className);
            Class<?>[] argClasses = new Class<?>[args.length];
            for (int i = 0; i < args.length; ++i) {
                argClasses[i] = args[i].getClass();
            }

            Constructor<?> constructor = null;
            try {
                constructor = clazz.getDeclaredConstructor(argClasses);
            } catch (NoSuchMethodException e) {
                // fall back to any constructor with a matching parameter count
                for (Constructor<?> c : clazz.getDeclaredConstructors()) {
                    if (c.getParameterTypes().length == args.length) {
                        constructor = c;
                    }
                }
            }

            // When no constructor has that many parameters, null is returned without logging.
            if (constructor == null) {
                return null;
            }
            constructor.setAccessible(true);
            result = constructor.newInstance(args);
        } catch (ClassNotFoundException | InvocationTargetException | InstantiationException
                | IllegalAccessException e) {
            Log.e(TAG, "Error Instantiating " + className + ": ", e);
            return null;
        }

        return GenericUtil.cast(result);
    }

    /**
     * Writes a static field declared on clazz, passing null as the target.
     */
    public static void setFieldValue(Class<?> clazz, String field, Object value) {
        try {
            Field f = clazz.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            Log.e(TAG, "Error Setting Field " + field + ": ", e);
        }
    }

    public static void setFieldValue(Object object, String field, Object value) {
        try {
            Field f = object.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(object, value);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            Log.e(TAG, "Error Setting Field " + field + ": ", e);
        }
    }

    /**
     * Clears the FINAL bit in the Field object's own private modifiers field before calling set.
     * The order matters: set otherwise throws IllegalAccessException for a static final field even
     * after setAccessible.
     */
    public static void setFinalFieldValue(Class<?> clazz, String field, Object value) {
        try {
            Field f = clazz.getDeclaredField(field);
            f.setAccessible(true);
            Field modifiersField = Field.class.getDeclaredField("modifiers");
            modifiersField.setAccessible(true);
            modifiersField.setInt(f, f.getModifiers() & ~Modifier.FINAL);
            f.set(null, value);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            Log.e(TAG, "Error Setting Field " + field + ": ", e);
        }
    }

    /**
     * Same steps as the static version, writing into the given object.
     */
    public static void setFinalFieldValue(Object object, String field, Object value) {
        try {
            Field f = object.getClass().getDeclaredField(field);
            f.setAccessible(true);
            Field modifiersField = Field.class.getDeclaredField("modifiers");
            modifiersField.setAccessible(true);
            modifiersField.setInt(f, f.getModifiers() & ~Modifier.FINAL);
            f.set(object, value);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            Log.e(TAG, "Error Setting Field " + field + ": ", e);
        }
    }

    /**
     * Walks from type up through its superclasses, stopping before Object, and maps each declared
     * field by name; when a subclass and a parent declare the same name, the parent's field, put
     * later, wins.
     */
    private static Map<String, Field> getInheritedPrivateFields(Class<?> type) {
        Map<String, Field> result = new HashMap<String, Field>();

        Class<?> i = type;
        while (i != null && i != Object.class) {
            for (Field field : i.getDeclaredFields()) {
                result.put(field.getName(), field);
            }
            i = i.getSuperclass();
        }

        return result;
    }

    /**
     * Reads a given Field from object with no lookup by name, so a Field from any class in the
     * object's hierarchy, inherited ones included, works here.
     */
    public static <T> T getFieldValue(Object object, Field field) {
        Object result;
        try {
            field.setAccessible(true);
            if (!field.isAccessible()) {
                return null;
            } else {
                result = field.get(object);
            }
        } catch (SecurityException | IllegalArgumentException | IllegalAccessException e) {
            Log.e(TAG, "Error Getting Field " + field.getName() + ": ", e);
            return null;
        }
        return GenericUtil.cast(result);
    }

    /**
     * Reads a static Field with a null target.
     */
    public static <T> T getFieldValue(Field field) {
        Object result;
        try {
            field.setAccessible(true);
            if (!field.isAccessible()) {
                return null;
            } else {
                result = field.get(null);
            }
        } catch (SecurityException | IllegalArgumentException | IllegalAccessException e) {
            Log.e(TAG, "Error Getting Field " + field.getName() + ": ", e);
            return null;
        }
        return GenericUtil.cast(result);
    }

}
