package kd.bos.dataentity.utils;

import java.util.Objects;

/**
 * Stand-in of the host platform's text helpers.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    public static boolean isNumeric(String text) {
        return !isEmpty(text) && text.chars().allMatch(Character::isDigit);
    }

    public static boolean equals(String left, String right) {
        return Objects.equals(left, right);
    }
}
