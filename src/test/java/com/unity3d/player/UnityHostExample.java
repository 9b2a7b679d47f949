/*
 * Replays script calls against a launched MainActivity. Each call is matched by name and argument
 * count, first to a public instance method of MainActivity and then to a public static method of
 * UnityNotificationManager. Its text arguments are converted to the parameter types, and the
 * method is invoked. The main looper is then drained and the result is printed, after the replies
 * the call logged.
 */
package com.unity3d.player;

import com.unity3d.player.Utils.Host;
import com.unity3d.player.Utils.UnityNotificationManager;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android (Robolectric) launches MainActivity, then this makes the calls that Unity's
 * scripts would make, read from the system property "calls", for example
 * -Dcalls='AfSdk_Event:Init;GetLiuHai;PhotoUI:pic.png:256:256'. Calls are separated by ';', a name
 * and its arguments by ':'. Each UnitySendMessage reaches stdout through the log.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity activity = Host.launch();
        String calls = System.getProperty("calls", "");
        for (String call : calls.split(";")) {
            if (call.trim().isEmpty()) continue;
            // The -1 limit keeps trailing empty fields, so "Name:" passes one empty argument
            // rather than none.
            String[] parts = call.trim().split(":", -1);
            // The argument count is the number of fields after the name, so
            // "PhotoUI:pic.png:256:256" looks for a three-parameter PhotoUI.
            Method method = find(MainActivity.class, parts[0], parts.length - 1, false);
            Object target = activity;
            if (method == null) {
                method = find(UnityNotificationManager.class, parts[0], parts.length - 1, true);
                // A null target is what invoke takes for a static method.
                target = null;
            }
            if (method == null) throw new IllegalArgumentException("no such call: " + call);
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            // Arguments follow the parameter order, and a text that does not parse as an int or
            // long throws NumberFormatException and stops the run.
            for (int i = 0; i < types.length; i++) args[i] = convert(types[i], parts[i + 1]);
            Object result = method.invoke(target, args);
            // This runs work the call posted to the main looper, so its UnitySendMessage lines are
            // written before the result line.
            Host.idle();
            System.out.println(parts[0] + " -> " + (method.getReturnType() == void.class ? "(void)" : result));
        }
    }

    /**
     * Returns the first public method, inherited ones included, whose name, parameter count and
     * staticness all match. getMethods has no fixed order, so with two matching overloads either
     * may be chosen.
     */
    private static Method find(Class<?> type, String name, int count, boolean isStatic) {
        for (Method m : type.getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == count
                    && Modifier.isStatic(m.getModifiers()) == isStatic) return m;
        return null;
    }

    private static Object convert(Class<?> type, String value) {
        if (type == int.class) return Integer.parseInt(value);
        if (type == long.class) return Long.parseLong(value);
        if (type == boolean.class) return Boolean.parseBoolean(value);
        // String parameters, and any other type not listed above, receive the raw text.
        return value;
    }
}
