/*
 * Tests two static helpers of ObjectArrays: a key mapped to null counts as having no value, and
 * text is wrapped at a width with an indent and a line separator.
 */
package yap.util;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Helpers on maps and text used by the generators. */
class ObjectArraysTest {

    @Test
    void keyMappedToNullHasNoValue() {
        Map<String, Object> map = new HashMap<>();
        map.put("KEY", null);
        assertFalse(ObjectArrays.hasValue(map, "KEY"));
    }

    @Test
    void wrappingBreaksOnlyBlanksOfTheCurrentLine() {
        // At width 5, a b c fits and the long word stays whole on its own line. The second call
        // runs under a five-second limit, must finish, and indents only the wrapped word by two
        // spaces.
        assertEquals("a b c\ndddddddd", ObjectArrays.wrapLines("a b c dddddddd", 5, "", "\n"));
        assertEquals("aaa\n  bbbbbbbbbb", assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> ObjectArrays.wrapLines("aaa bbbbbbbbbb", 5, "  ", "\n")));
    }
}
