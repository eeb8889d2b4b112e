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

    /**
     * The same for any two values equalsIgnoreBlank holds equal, for hash codes: null, "" for a
     * blank value, and otherwise each character folded as equalsIgnoreCase folds it.
     */
    public static String blankKey(String value) {
        if (value == null || value.trim().isEmpty())
            return value == null ? null : "";
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < value.length(); i = value.offsetByCodePoints(i, 1))
            key.appendCodePoint(Character.toLowerCase(Character.toUpperCase(value.codePointAt(i))));
        return key.toString();
    }
}
