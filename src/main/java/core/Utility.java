package core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by the repositories, the credential checks and the response file validation.
 */
public final class Utility {

    /**
     * The user name rule of PasswordPanel: a letter followed by 4 to 19 letters, digits, dots or
     * underscores.
     */
    private static final String USERNAME_PATTERN = "[a-zA-Z]{1}([a-zA-Z0-9]|[._]){4,19}$";

    private Utility() {
    }

    /**
     * Returns the given group of the first match of regex in text, or null when nothing matches.
     */
    public static String getValueByPattern(String regex, String text, int group) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(group) : null;
    }

    /**
     * True when the whole user name meets the user name rule.
     */
    public static boolean validateUsername(String user) {
        return user.matches(USERNAME_PATTERN);
    }

    /**
     * True when the whole password matches the pattern.
     */
    public static boolean validatePassword(String password, String pattern) {
        return password.matches(pattern);
    }
}
