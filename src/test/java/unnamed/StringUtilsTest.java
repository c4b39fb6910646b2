/*
 * Checks StringUtils.split and StringUtils.isTrue directly, with no emulator.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The descriptor's values are read with these. */
public class StringUtilsTest {

    @Test
    public void splitKeepsEmptyFields() {
        assertArrayEquals(new String[] {"a", "", "b"}, StringUtils.split("a,,b", ','));
        // A trailing separator yields a final empty field, so "49 -1 " splits into three.
        assertArrayEquals(new String[] {"49", "-1", ""}, StringUtils.split("49 -1 ", ' '));
    }

    @Test
    public void isTrueTakesTrueInAnyCaseOrOne() {
        assertTrue(StringUtils.isTrue("TRUE"));
        assertTrue(StringUtils.isTrue("1"));
        assertFalse(StringUtils.isTrue("yes"));
        // null gives false instead of throwing.
        assertFalse(StringUtils.isTrue(null));
    }
}
