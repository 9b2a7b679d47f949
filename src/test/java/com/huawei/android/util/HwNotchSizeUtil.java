/*
 * Reports the notch flag a test sets; it starts false.
 */
package com.huawei.android.util;

/** Test data: the class a HUAWEI device has, with the answer a test sets. */
public class HwNotchSizeUtil {
    public static boolean notch;

    public static boolean hasNotchInScreen() {
        return notch;
    }
}
