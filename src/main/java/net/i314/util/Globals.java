/*
 * Shared constants: a version string, character sets for checking digits, letters, whitespace and
 * phone numbers, mobile number length limits, and the most days each month can have, with February
 * as 29.
 */
package net.i314.util;

public interface Globals {
    /**
     * 当前版本号
     */
    public static final String VERSION = "V1.0.1R0248701";

    public static final boolean DEFAULT_EMPTY_OK = false;

    public static final int RANDOM_STRING = 0;
    public static final int RANDOM_NUMBER = 1;

    public static final String DIGITS   = "0123456789";
    public static final String LETTERS_LOWERCASE = "abcdefghijklmnopqrstuvwxyz";
    public static final String LETTERS_UPPERCASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Lowercase come before uppercase, giving 52 letters in all.
     */
    public static final String LETTERS  = LETTERS_LOWERCASE + LETTERS_UPPERCASE;
    /**
     * Space, tab, newline and carriage return.
     */
    public static final String WHITE_SPACE = " \t\n\r";
    public static final String DECIMAL_POING_DELIMITER = ".";
    public static final String PHONE_NUMBER_DELIMITERS = "()- ";
    /**
     * Digits plus the parentheses, hyphen and space delimiters: fourteen characters.
     */
    public static final String VALID_PHONE_CHARS = DIGITS + PHONE_NUMBER_DELIMITERS;
    /**
     * Adds the plus sign to the set above.
     */
    public static final String VALID_PHONE_CHARS_WORLD = "+" + DIGITS +
            PHONE_NUMBER_DELIMITERS;

    /** 手机号码中允许出现的字符：数字 */
    public static final String VALID_MSISDN_CHARS = DIGITS;
    /** 手机号码最长位数：21 */
    public static final int VALID_MSISDN_MAXLEN = 21;
    /** 手机号码最短位数：11 */
    public static final int VALID_MSISDN_MINLEN = 11;

    /** 每月的最大天数 */
    public static final int DAYS_IN_MONTH[] =
            {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
}
