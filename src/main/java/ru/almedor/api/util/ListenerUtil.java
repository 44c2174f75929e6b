package ru.almedor.api.util;

import android.annotation.TargetApi;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@TargetApi(3)
public class ListenerUtil {

    public static final String TAG = "ListenerUtil";

    /**
     * Calls the public method named "on" + name that takes args.length parameters, on a new
     * thread. If several match, the last one getMethods returns wins. A null listener is ignored.
     */
    public static void run(final Object listener, String name, final Object... args) {
        if (listener == null) {
            return;
        }

        Method method;
        try {
            Method m = null;
            final Class<?> clazz = listener.getClass();
            for (Method method1 : clazz.getMethods()) {
                if (method1.getName().equals("on" + name)) {
                    if (method1.getParameterTypes().length == args.length) {
                        m = method1;
                    }
                }
            }

            if (m != null) {
                method = m;
            } else
                throw new NoSuchMethodException();

            final Method myMethod = method;
            // The listener's class may be package-private or anonymous.
            myMethod.setAccessible(true);

            ListenerUtil.run(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Parameter types are not checked here. A mismatch, and any exception
                        // thrown by the listener, is logged on that thread.
                        myMethod.invoke(listener, args);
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
     * Each call starts a fresh thread, so no ordering between listener calls is kept.
     */
    public static void run(Runnable mRunnable) {
        Thread mThread = new Thread(mRunnable);
        mThread.start();
    }
}
