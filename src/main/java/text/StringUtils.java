/*
 * Formats byte sizes and parses integers with a fallback.
 */
package text;

/**
 * Text helpers.
 */
public class StringUtils {
    /** A byte count as B, KB, MB or GB with the given number of decimals, e.g. 20MB. */
    public static String formatSize(long bytes, int decimals) {
        String[] units = {"B", "KB", "MB", "GB"};
        double size = bytes;
        int unit = 0;
        // Divides by 1024 until the size is under 1024 or the unit is GB. 20,971,520 gives 20480.0
        // and then 20.0, so MB; sizes beyond GB stay in GB.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // String.format uses the default locale, so the decimal separator can be a comma.
        return String.format("%." + decimals + "f%s", size, units[unit]);
    }

    public static int toInt(String s, int defaultValue) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
