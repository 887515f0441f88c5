package com.peltevel.rtapdroid;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: does the host's part and makes the calls that the system property "calls" gives,
 * as Unity's scripts would, e.g. -Dcalls="openToast|Hello;tstoreQuery|OA00123456|0900012345".
 * Each call is a method name and its string arguments, separated by '|'; calls by ';'.
 * It prints each return value and each message sent to Unity. It is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        // Without the property there is one empty call, which matches no method, so only the Unity
        // messages are printed.
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] words = call.trim().split("\\|");
            String[] args = Arrays.copyOfRange(words, 1, words.length);
            for (Method method : RtapDroidActivity.class.getDeclaredMethods()) {
                // Only a method with this name, this many parameters and all of them String is
                // called; overloads with other types are skipped.
                if (method.getName().equals(words[0]) && method.getParameterCount() == args.length
                        && Arrays.stream(method.getParameterTypes()).allMatch(String.class::equals)) {
                    // Lets private and package-private methods be called too.
                    method.setAccessible(true);
                    // A void method prints "returned null".
                    System.out.println(call.trim() + " returned " + method.invoke(host.activity, (Object[]) args));
                    host.settle();
                }
            }
        }
        System.out.print("Sent to Unity:\n" + Host.unity());
    }
}
