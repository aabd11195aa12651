/*
 * Builds session keys of the form "<ms>_<hex>": milliseconds since the start of the current
 * 12-hour period, plus a random hex span id. updateTimeSpanId swaps the span id and keeps the time
 * part.
 */
package com.sysabex.service.utils;

import java.security.SecureRandom;
import java.util.Calendar;

public final class SessionKeyGenerator
{
    public static String generate()
    {
        Calendar c = Calendar.getInstance();

        long hours = c.get(Calendar.HOUR);
        long minutes = c.get(Calendar.MINUTE);
        long seconds = c.get(Calendar.SECOND);
        long milliseconds = c.get(Calendar.MILLISECOND);

        // Calendar.HOUR is 0 to 11, so the count runs up to 43,199,999. For 3:25:10.500 this gives
        // 205 minutes, 12310 seconds and 12310500 ms.
        minutes += hours * 60;
        seconds += minutes * 60;
        milliseconds += seconds * 1000;

        String token = String.format("%d_%s", milliseconds, generateTimeSpanId());
        return token;
    }

    private static String generateTimeSpanId()
    {
        SecureRandom random = new SecureRandom();
        int randomInt = random.nextInt(Integer.MAX_VALUE);
        // The value is 0 to 2147483646, written as unpadded hex, at most "7ffffffe".
        return Integer.toString(randomInt, 16);
    }

    public static String updateTimeSpanId(String sessionKey)
    {
        String result = null;

        if (sessionKey != null)
        {
            String[] strings = sessionKey.split("_");
            // Only keys with exactly one underscore are updated; null or any other shape returns
            // null.
            if (strings != null && strings.length == 2)
            {
                String newSpanId = generateTimeSpanId();
                result = String.format("%s_%s", strings[0], newSpanId);
            }
        }

        return result;
    }

    private SessionKeyGenerator()
    { }
}
