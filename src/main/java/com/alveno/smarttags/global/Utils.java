package com.alveno.smarttags.global;

/**
 * Helpers shared by the app.
 */
public class Utils {

    /**
     * Returns the bytes as hex pairs separated by spaces, e.g. "0A FF", for log lines.
     */
    public static String getLogStringFromBytes(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            if (builder.length() > 0)
                builder.append(' ');
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }
}
