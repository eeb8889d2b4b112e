package com.mg.smplan.model;

public class StringUtils {

    /**
     * True when both are null, both are blank, or both are non-blank and equal ignoring case. A
     * null never equals "".
     */
    public static boolean equalsIgnoreBlank(String one, String two) {
        return (one == null && two == null) ||
                (one != null && two != null && one.trim().isEmpty() && two.trim().isEmpty()) ||
                (one != null && two != null && !one.trim().isEmpty() && !two.trim().isEmpty() && one.equalsIgnoreCase(two));
    }
}
