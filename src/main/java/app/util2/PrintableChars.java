/*
 * Tests for visible ASCII chars, 33 to 126, so space is excluded.
 */
package app.util2;

public class PrintableChars {

    public static boolean isPrintable(char c) {
        return c >= 33 && c <= 126;
    }
}
