/*
 * Formats floats to at most two decimals and tests whether a string parses as a float.
 */
package app.util;

import androidx.annotation.NonNull;

import java.text.DecimalFormat;

public class NumberUtils {
    public static String formatFloat(@NonNull float n) {
        if (n == 0) {
            return "0";
        }
        // Rounds half-even: 3.14159 gives "3.14" and 2.50 gives "2.5".
        DecimalFormat format = new DecimalFormat("##.##");
        return format.format(n);
    }

    public static boolean isFloat(String val) {
        try {
            Float.parseFloat(val);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
