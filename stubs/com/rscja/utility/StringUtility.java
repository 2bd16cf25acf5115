// Stand-in for the handheld reader SDK's string helper.
package com.rscja.utility;

public class StringUtility {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
