package com.elrorio.framework.util;

import java.util.regex.Pattern;

public final class RegexUtils {

    private static final Pattern MOBILE_EXACT = Pattern.compile("^1[3-9]\\d{9}$");
    /** 6-digit area, birth date 18xx-2xxx, 3-digit sequence, check character. */
    private static final Pattern ID_CARD18 = Pattern.compile(
            "^[1-9]\\d{5}(18|19|[23]\\d)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}[0-9Xx]$");
    /** Letters and digits, 5 to 17 long: Chinese (E12345678) and foreign passport numbers. */
    private static final Pattern PASSPORT = Pattern.compile("^[A-Za-z0-9]{5,17}$");
    private static final Pattern SPECIAL_CHARACTER = Pattern.compile("[^A-Za-z0-9\\u4E00-\\u9FA5]");

    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK_CHARS = "10X98765432";

    private RegexUtils() {
    }

    /** An 11-digit mainland China mobile number. */
    public static boolean isMobileExact(CharSequence input) {
        return input != null && MOBILE_EXACT.matcher(input).matches();
    }

    /** The format of an 18-digit resident ID number; the check character is not verified. */
    public static boolean isIDCard18(CharSequence input) {
        return input != null && ID_CARD18.matcher(input).matches();
    }

    /** An 18-digit resident ID number whose last character matches its checksum. */
    public static boolean personIdValidation(String id) {
        if (!isIDCard18(id)) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        return Character.toUpperCase(id.charAt(17)) == ID_CHECK_CHARS.charAt(sum % 11);
    }

    public static boolean isPassPort(String input) {
        return input != null && PASSPORT.matcher(input).matches();
    }

    /** True if input contains anything other than ASCII letters, digits and Chinese characters. */
    public static boolean isConSpeCharacters(String input) {
        return input != null && SPECIAL_CHARACTER.matcher(input).find();
    }
}
