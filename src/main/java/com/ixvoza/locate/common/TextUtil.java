package com.ixvoza.locate.common;

import android.content.Context;
import android.util.Patterns;

/**
 * Text Utilities for controlling present values
 */
public class TextUtil {

    /**
     * Checking the string is valid or not
     * @param str chars to be checked
     * @return TRUE if not null, not blank and not "null"
     */
    public static boolean isTextValid(String str) {
        // A literal "null" string counts as missing, since servers and string joins can produce it
        // from a null value.
        return str != null && !str.trim().contentEquals("") && !str.contentEquals("null");
    }


    /**
     * Checking PASSWORD before login: not null, not blank and not "null"
     *
     * @param context
     * @param str     password
     * @return
     */
    public static boolean isPwdValid(Context context, String str) {
        // Password and MSISDN checks use the same rule as isTextValid; the context argument is not
        // used.
        return str != null && !str.trim().contentEquals("") && !str.contentEquals("null");
    }

    /**
     * Checking MSISDN after submitting login form
     *
     * @param str msisdn string
     * @return TRUE or FALSE
     */
    public static boolean isMsisdnValid(String str) {
        return str != null && !str.trim().contentEquals("") && !str.contentEquals("null");
    }

    public static boolean isEmailValid(CharSequence target) {
        // A null target throws instead of returning false.
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Check if it is numeric or not
     * @param str string to be checked
     * @return TRUE if numeric or FALSE if not!
     */
    public static boolean isNumeric(String str) {
        boolean result = false;
        try {
            // Any text Double accepts counts as numeric, including "1e5", "NaN" and surrounding
            // spaces; a null input throws NullPointerException, which is not caught.
            Double.parseDouble(str);
            result = true;
        } catch (NumberFormatException e) {
            result = false;
        }
        return result;
    }


    /**
     * Getting callable msisdn
     * @param userMsisdn stored user msisdn
     * @return correct msisdn to be called
     */

    public static String getCallableMsisdn(String userMsisdn){
        if (isTextValid(userMsisdn))
            return userMsisdn.substring(1);
        else
            return "";
    }
}
