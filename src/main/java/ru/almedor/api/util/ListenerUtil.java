/*
 * Calls a callback on a listener by name through reflection. run looks for a public method called
 * "on" plus the given name whose parameter count matches the arguments, then starts a thread that
 * invokes it; failures at either stage are logged, not thrown.
 */
package ru.almedor.api.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class ListenerUtil {

    public static final String TAG = "ListenerUtil";

    /**
     * For name "Result" and two arguments the lookup wants a public onResult with two parameters;
     * among several such overloads the last one returned by getMethods wins. A null listener does
     * nothing.
     */
    public static void run(final Object listener, String name, final Object... args) {
        if (listener == null) {
            return;
        }

        try {
            Method found = null;
            final Class<?> clazz = listener.getClass();
            for (Method candidate : clazz.getMethods()) {
                if (candidate.getName().equals("on" + name)) {
                    if (candidate.getParameterTypes().length == args.length) {
                        found = candidate;
                    }
                }
            }

            if (found == null)
                throw new NoSuchMethodException();

            final Method method = found;
            // The listener's class may be package-private or anonymous.
            method.setAccessible(true);

            ListenerUtil.run(new Runnable() {
                @Override
                public void run() {
                    try {
                        method.invoke(listener, args);
                    } catch (IllegalArgumentException | InvocationTargetException
                            | IllegalAccessException e) {
                        Log.e(TAG, "Error Running Listener", e);
                    }
                }
            });
        } catch (NoSuchMethodException | SecurityException e) {
            Log.e(TAG, "Error Running Listener", e);
        }
    }

    /**
     * Every call starts its own thread, so separate callbacks carry no ordering between them.
     */
    public static void run(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.start();
    }
}
