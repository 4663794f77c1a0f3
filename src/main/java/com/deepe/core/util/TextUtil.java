/*
 * Null-safe emptiness test: null and zero-length text both count as empty.
 */
package com.deepe.core.util;

public class TextUtil {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

}
