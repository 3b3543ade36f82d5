/*
 * Unit tests of the three static helpers in Utility. The regex group extractor is run on an HTML
 * table row, and the fixed user name rule is checked at its length and character edges. Password
 * matching is tested against a pattern requiring a digit, a lower-case letter, an upper-case
 * letter and one of @#$%, within 15 to 20 characters.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UtilityTest {

    private static final String LCM_PASSWORD = "((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[@#$%]).{15,20})";

    @Test
    void getValueByPatternGivesTheGroupOfTheFirstMatch() {
        // The lazy group stops at the first closing tag, so the first anchor's text a.json is
        // returned and the second anchor is never reached.
        String row = "<tr><td><a href=\"x/a.json\">a.json</a></td><td><a>b.json</a></td></tr>";
        assertEquals("a.json", Utility.getValueByPattern("<a[^>]*>(.*?)</a>", row, 1));
        assertNull(Utility.getValueByPattern("<a[^>]*>(.*?)</a>", "<tr><td>none</td></tr>", 1));
    }

    @Test
    void userNameIsALetterThenFourToNineteenOfLettersDigitsDotsAndUnderscores() {
        assertTrue(Utility.validateUsername("admin"));
        assertTrue(Utility.validateUsername("a.b_1"));
        // One leading letter plus 4 to 19 more gives 5 to 20 characters, so 20 passes while 4 and
        // 21 fail.
        assertTrue(Utility.validateUsername("A1234567890123456789"));
        assertFalse(Utility.validateUsername("abcd"));
        assertFalse(Utility.validateUsername("A12345678901234567890"));
        assertFalse(Utility.validateUsername("1abcd"));
        assertFalse(Utility.validateUsername("ab cd"));
        assertFalse(Utility.validateUsername("abc-d"));
    }

    @Test
    void passwordMustMatchThePatternWhole() {
        // 15 and 20 characters pass while 14 and 21 fail; the last two fail for lacking an
        // upper-case letter and because ! is not one of @#$%.
        assertTrue(Utility.validatePassword("Abcdefghijkl12#", LCM_PASSWORD));
        assertTrue(Utility.validatePassword("Abcdefghijklmnopq1%x", LCM_PASSWORD));
        assertFalse(Utility.validatePassword("Abcdefghijk12#", LCM_PASSWORD));
        assertFalse(Utility.validatePassword("Abcdefghijklmnopq1%xy", LCM_PASSWORD));
        assertFalse(Utility.validatePassword("abcdefghijkl12#", LCM_PASSWORD));
        assertFalse(Utility.validatePassword("Abcdefghijklm12!", LCM_PASSWORD));
    }
}
