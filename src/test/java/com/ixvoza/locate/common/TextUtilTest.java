/*
 * Checks TextUtil's static helpers directly with plain JUnit, without Robolectric.
 */
package com.ixvoza.locate.common;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** TextUtil's rules: what counts as given text, numeric user names and the number to call. */
public class TextUtilTest {

    @Test
    public void textRules() {
        // The literal "null" counts as missing text too. isPwdValid must refuse each of these even
        // when its first argument is null.
        for (String missing : new String[]{null, "", "  ", "null"}) {
            assertFalse(TextUtil.isTextValid(missing));
            assertFalse(TextUtil.isPwdValid(null, missing));
        }
        assertTrue(TextUtil.isTextValid("a"));
        assertTrue(TextUtil.isNumeric("05321111111"));
        assertFalse(TextUtil.isNumeric("ayse"));
        // The leading 9 is dropped, leaving the 0-prefixed form; null gives an empty string.
        assertEquals("05321111111", TextUtil.getCallableMsisdn("905321111111"));
        assertEquals("", TextUtil.getCallableMsisdn(null));
    }
}
