package me.solvovo.autogroupremove;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a duration such as 1w2d into the unix time, in seconds, that lies that far from now.
 */
class DateUtil {
    //mo comes before m, so that a month is not read as minutes
    private static final Pattern PART = Pattern.compile("(\\d{1,9})(y|mo|w|d|h|m|s)", Pattern.CASE_INSENSITIVE);
    private static final List<String> UNITS = Arrays.asList("y", "mo", "w", "d", "h", "m", "s");
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.WEEK_OF_YEAR, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    static long parseDateDiff (String time, boolean future) throws IllegalDateException {
        Matcher matcher = PART.matcher(time);
        Calendar calendar = Calendar.getInstance();
        int end = 0;

        //each part starts where the one before it ended
        while (end < time.length() && matcher.region(end, time.length()).lookingAt()) {
            int amount = Integer.parseInt(matcher.group(1));
            calendar.add(FIELDS[UNITS.indexOf(matcher.group(2).toLowerCase())], future ? amount : -amount);
            end = matcher.end();
        }

        if (end == 0 || end < time.length()) {
            throw new IllegalDateException(time);
        }

        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * Thrown for a duration that is not one or more number and unit parts.
     */
    static class IllegalDateException extends Exception {
        IllegalDateException (String time) {
            super("unreadable duration: " + time);
        }
    }
}
