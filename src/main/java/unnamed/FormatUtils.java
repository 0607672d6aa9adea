/*
 * Formats numbers, prices and placeholder text with printf-style patterns, using zero for null
 * numbers, and joins words with fixed separators. For prices, the number is formatted first and
 * the result goes to the Currency to build the final string.
 */
package unnamed;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Locale;

import print.io.beans.Currency;

@SuppressLint("DefaultLocale")
public class FormatUtils {

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("M/d", Locale.US);

    /**
     * A null number becomes 0 and a null pattern falls back to toString; String.format uses the
     * default locale, so the decimal separator can vary.
     */
    public static String formatNumberWithPattern(Number num, String pattern) {
        if(num == null) {
            num = 0;
        }
        if(pattern != null) {
            return String.format(pattern, num);
        }
        return num.toString();
    }

    public static String formatNumber(float d) {
        // Whole values drop the fraction: 3.0f gives "3" while 2.5f gives "2.5".
        int i = (int) d;
        if (d == i) {
            return String.format("%d", i);
        } else {
            return String.format("%s", d);
        }
    }

    public static String formatPrice(Currency currency, Number num) {
        // A Double of 4.5 becomes "4.50" before the currency formats it.
        return formatPriceWithPattern(currency, num != null ? num : Double.valueOf(0), "%.2f");
    }

    public static String formatPriceWithPattern(Currency currency, Number num, String pattern) {
        return currency.format(formatNumberWithPattern(num, pattern));
    }

    public static String formatPlaceholder(String str, Number value) {
        return formatPlaceholderWithPattern(str, value != null ? value : Double.valueOf(0), "%.2f");
    }

    public static String formatPlaceholderWithPattern(String str, Number value, String pattern) {
        String str1 = formatNumberWithPattern(value, pattern);
        // Replaces every "{1}"; "Save {1}" with 3.0 gives "Save 3.00".
        return str.replace("{1}", str1);
    }

    public static String joinWords(String str1, String str2) {
        return str1 + " " + str2;
    }

    public static String joinWithComma(String str1, String str2, String str3) {
        // ("a", "b", "c") gives "a, b c"; only the first pair is separated by a comma.
        return str1 + ", " + str2 + " " + str3;
    }

}
