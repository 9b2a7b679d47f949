/*
 * Answers feature 0x20 with whatever notch holds, null included, and every other feature with
 * false.
 */
package android.util;

/** Test data: the class a VIVO device has, with the answer a test sets for feature 0x20. */
public class FtFeature {
    public static Boolean notch;

    public static Boolean isFeatureSupport(int feature) {
        return feature == 0x20 ? notch : Boolean.FALSE;
    }
}
