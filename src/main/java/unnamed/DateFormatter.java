/*
 * Turns a timestamp string into a text saying how long ago it was, built from a fixed prefix, a
 * count and a unit. relativeTimeText chooses a parser by the first character. Strings starting
 * with a weekday letter go through parseTimestamp, which splits the text into tokens and leaves
 * them in the shared static fields; parseMonthOrWeekday then turns the month token into a
 * zero-based index. Strings starting with '2' are read at fixed positions instead. The parsed
 * fields are compared with the current Calendar time, coarsest unit first, and the static fields
 * must be read right after parseTimestamp fills them.
 */
package unnamed;

import java.util.Calendar;

public class DateFormatter{

    /**
     * Tokens from the last parseTimestamp call, read by relativeTimeText; null where that string
     * gave no such token.
     */
    private static String year;
    private static String month;
    private static String day;
    private static String hour;
    private static String minute;

    private DateFormatter() { }

    /**
     * Maps the first three letters, after trimming and ignoring case, to a number. Month names
     * give 0 to 11 as Calendar.MONTH uses, and weekday names give 1 to 7 from Sunday as
     * Calendar.DAY_OF_WEEK uses. Null, blank or unknown text gives 0, the same as January.
     * Example: " March " becomes "march" and returns 2.
     */
    private static int parseMonthOrWeekday(String string) {
	if (string == null) {
	    return 0;
	}

	string = string.trim();
	int len = string.length();
	if (len == 0) {
	    return 0;
	}

	int month = 0;
	string = string.toLowerCase();
	if (string.startsWith("jan")) {
	    month = 0;
	} else if (string.startsWith("feb")) {
	    month = 1;
	} else if (string.startsWith("mar")) {
	    month = 2;
	} else if (string.startsWith("apr")) {
	    month = 3;
	} else if (string.startsWith("may")) {
	    month = 4;
	} else if (string.startsWith("jun")) {
	    month = 5;
	} else if (string.startsWith("jul")) {
	    month = 6;
	} else if (string.startsWith("aug")) {
	    month = 7;
	} else if (string.startsWith("sep")) {
	    month = 8;
	} else if (string.startsWith("oct")) {
	    month = 9;
	} else if (string.startsWith("nov")) {
	    month = 10;
	} else if (string.startsWith("dec")) {
	    month = 11;
	}

	else if (string.startsWith("mon")) {
	    month = 2;
	} else if (string.startsWith("tue")) {
	    month = 3;
	} else if (string.startsWith("wed")) {
	    month = 4;
	} else if (string.startsWith("thu")) {
	    month = 5;
	} else if (string.startsWith("fri")) {
	    month = 6;
	} else if (string.startsWith("sat")) {
	    month = 7;
	} else if (string.startsWith("sun")) {
	    month = 1;
	}

	return month;

    }

    /**
     * Returns the prefixed relative text. It returns the input unchanged when it can't be parsed,
     * or when the start lies in a later year, month, day or hour than now. time must be non-null
     * and non-empty, since its first character is read at once.
     */
    public static String relativeTimeText(String time) {	
	// startY doubles as the success flag: it stays 0 unless parsing gets that far, and each catch
	// sets it back to 0.
	int startY = 0, startMon = 0, startD = 0, startH = 0, startMin = 0;
	
	String originalTime1 = time;
	char currentChar = originalTime1.charAt(0);
	// These five capitals start the weekday names the tokenizer expects, e.g. "Tue, 10 Mar 2015
	// 14:30:00 GMT". Any other first character except '2' leaves the text as given.
	if (currentChar == 'M' || currentChar == 'T' || currentChar == 'W'
		|| currentChar == 'F' || currentChar == 'S') {
	    try {
		// Fills the static fields read just below, so this call must come first. A missing or
		// non-numeric year or day throws here and counts as a failed parse.
		parseTimestamp(originalTime1);

		startMon = parseMonthOrWeekday(month);
		startY = Integer.parseInt(year);
		startD = Integer.parseInt(day);
		startH = Integer.parseInt(hour);
		startMin = Integer.parseInt(minute);
		// Shift GMT/UTC times by eight hours
		if (originalTime1.endsWith("GMT") || originalTime1.endsWith("UTC")) {
		    // Example: hour 18 becomes 26, which wraps to 2 and moves the day forward by one.
		    startH += 8;
		    if (startH > 23) {
			startH = startH - 24;
			startD++;
		    }
		}
	    } catch (NumberFormatException ex) {
		startY = 0;
	    }
	} else if (currentChar == '2') {
	    // Removing spaces puts the time directly after the date. "2015-03-10 14:30" becomes
	    // "2015-03-1014:30", giving year 0–4, month 5–7, day 8–10, hour 10–12 and minute 13–15.
	    // The month is reduced by one to match Calendar.MONTH.
	    originalTime1 = stripSpaces(originalTime1);
	    try {
		startY = Integer.parseInt(originalTime1.substring(0, 4));
		startMon = Integer.parseInt(originalTime1.substring(5, 7)) - 1;
		startD = Integer.parseInt(originalTime1.substring(8, 10));
		startH = Integer.parseInt(originalTime1.substring(10, 12));
		startMin = Integer.parseInt(originalTime1.substring(13, 15));
	    } catch (RuntimeException ex) {
		// A non-numeric part, or a string too short for the time (a date alone), fails the parse.
		startY = 0;
	    }
	}
	// The time is compared unit by unit. A gap of two or more gives that count, one less when the
	// next finer field of now hasn't reached the start's. A gap of exactly one with the finer
	// field behind borrows into the finer unit: 12 months, 30 days, 24 hours or 60 minutes.
	if (startY != 0) {
	    Calendar calen = Calendar.getInstance();
	    int currentY = calen.get(Calendar.YEAR);
	    int currentMon = calen.get(Calendar.MONTH);
	    int currentD = calen.get(Calendar.DATE);
	    int currentH = calen.get(Calendar.HOUR_OF_DAY);
	    int currentMin = calen.get(Calendar.MINUTE);
	    // Example: now March 2015 and start May 2012 give a gap of 3 years, but March is before
	    // May, so 2 years is given.
	    if (currentY > startY + 1) {
		if (currentMon >= startMon) {
		    time = new StringBuffer().append("      \u53d1\u5e03\u65f6\u95f4\uff1a")
			    .append(String.valueOf(currentY - startY)).append(
				    "Years ago").toString();
		} else {
		    time = new StringBuffer().append("      \u53d1\u5e03\u65f6\u95f4\uff1a")
			    .append(String.valueOf(currentY - startY - 1)).append(
				    "Years ago").toString();
		}
	    } else if (currentY == startY + 1) {
		if (currentMon >= startMon) {
		    time = new StringBuffer().append("      \u53d1\u5e03\u65f6\u95f4\uff1a")
			    .append(String.valueOf(currentY - startY)).append(
				    "Years ago").toString();
		} else { 
		   
		    // Example: now February 2016 (month 1) and start November 2015 (month 10) give 1 - 10
		    // + 12 = 3 months.
		    time = new StringBuffer().append("      \u53d1\u5e03\u65f6\u95f4\uff1a")
			    .append(String.valueOf(currentMon - startMon + 12)).append(
				    "Months ago").toString();
		}
	    } else if (currentY == startY) { 
		
		if (currentMon > startMon + 1) {
		    if (currentD >= startD) {
			time = new StringBuffer().append("      \u53d1\u5e03\u65f6\u95f4\uff1a").append(
				String.valueOf(currentMon - startMon)).append(
				"Months ago").toString();
		    } else {
			time = new StringBuffer().append("      \u53d1\u5e03\u65f6\u95f4\uff1a").append(
				String.valueOf(currentMon - startMon - 1)).append(
				"Months ago").toString();
		    }
		} else if (currentMon == startMon + 1) { 
		   
		    if (currentD >= startD) {
			time = new StringBuffer().append("      \u53d1\u5e03\u65f6\u95f4\uff1a").append(
				String.valueOf(currentMon - startMon)).append(
				"Months ago").toString();
		    } else {
			// Example: now 2 March and start 28 February give 2 - 28 + 30 = 4 days, counting every
			// month as 30 days.
			time = new StringBuffer().append("      \u53d1\u5e03\u65f6\u95f4\uff1a").append(
				String.valueOf(currentD - startD + 30)).append(
				"Days before").toString();
		    }
		} else if (currentMon == startMon) { 
		   
		    if (currentD > startD + 1) {
			if (currentH >= startH) {
			    time = new StringBuffer().append("      \u53d1\u5e03\u65f6\u95f4\uff1a")
				    .append(String.valueOf(currentD - startD))
				    .append("Days before").toString();
			} else {
			    time = new StringBuffer().append("      \u53d1\u5e03\u65f6\u95f4\uff1a")
				    .append(String.valueOf(currentD - startD - 1))
				    .append("Days before").toString();
			}
		    } else if (currentD == startD + 1) { 
		      
			if (currentH >= startH) {
			    time = new StringBuffer().append("      \u53d1\u5e03\u65f6\u95f4\uff1a")
				    .append(String.valueOf(currentD - startD))
				    .append("Days before").toString();
			} else {
			    // Example: now 09:00 on the 11th and start 20:00 on the 10th give 9 - 20 + 24 = 13
			    // hours.
			    time = new StringBuffer().append("      \u53d1\u5e03\u65f6\u95f4\uff1a")
				    .append(
					    String.valueOf(currentH - startH + 24))
				    .append("Hours before the").toString();
			}

		    } else if (currentD == startD) { 
			
			if (currentH > startH + 1) {
			    if (currentMin >= startMin) {
				time = new StringBuffer().append("      \u53d1\u5e03\u65f6\u95f4\uff1a")
					.append(
						String.valueOf(currentH - startH)).append(
						"Hours before the").toString();
			    } else {
				time = new StringBuffer().append("      \u53d1\u5e03\u65f6\u95f4\uff1a")
					.append(
						String.valueOf(currentH - startH - 1))
					.append("Hours before the").toString();
			    }
			} else if (currentH == startH + 1) { 
			    if (currentMin >= startMin) {
				time = new StringBuffer().append("      \u53d1\u5e03\u65f6\u95f4\uff1a")
					.append(
						String.valueOf(currentH - startH)).append(
						"Hours before the").toString();
			    } else {
				// Example: now 15:10 and start 14:50 give 10 - 50 + 60 = 20 minutes.
				time = new StringBuffer().append("      \u53d1\u5e03\u65f6\u95f4\uff1a")
					.append(
						String.valueOf(currentMin - startMin + 60))
					.append("Minutes ago").toString();
			    }
			} else if (currentH == startH) {
			    // Example: now 14:25 and start 14:05 give 20 minutes.
			    time = new StringBuffer().append("      \u53d1\u5e03\u65f6\u95f4\uff1a").append(
				    String.valueOf(currentMin - startMin)).append(
				    "Minutes ago").toString();
			}
		    }
		}
	    }
	}
	return time;
    }

    /**
     * Drops only the space character; tabs and other whitespace stay.
     */
    private static String stripSpaces(String s) {
	StringBuffer buffer = new StringBuffer();
	int start = 0;

	int len = s.length();
	for (int i = start; i < len; i++) {
	    char c = s.charAt(i);
	    if (c != ' ') {
		buffer.append(c);
	    }
	}

	s = buffer.toString(); 
	buffer.delete(0, buffer.length());
	buffer.setLength(0);
	buffer = null;
	return s;

    }

    /**
     * Splits on space, comma and colon, and skips runs of separators. Token 0 is ignored, then
     * come day, month, year, hour and minute. A token is stored when a separator or the end of the
     * string follows it.
     * Example: "Tue, 10 Mar 2015 14:30:00 GMT" sets day 10, month Mar, year 2015, hour 14 and
     * minute 30.
     */
    public static long parseTimestamp(String string) {
	// Null returns 1 at once and leaves the fields from the previous call in place.
	if (string == null) {
	    return 1L;
	}

	// Fields this string does not give stay null, not those of the previous call.
	day = month = year = hour = minute = null;
	StringBuffer buffer = new StringBuffer();
	int start = 0;
	int len = string.length();
	int status = 0;
	// The loop runs one index past the end, where it reads a space, so the last token is stored
	// like the others.
	for (int i = start; i <= len; i++) {
	    char c = i < len ? string.charAt(i) : ' ';
	    if (c == ' ' || c == ',' || c == ':') {
		if (buffer.length() == 0) {
		    continue;
		} else {
		    switch (status) {
		    case 0:
			break;
		    case 1:
			day = buffer.toString();
			break;
		    case 2:
			month = buffer.toString();
			break;
		    case 3:
			year = buffer.toString();
			break;
		    case 4:
			hour = buffer.toString();
			break;
		    case 5:
			minute = buffer.toString();
			break;
		    default:
			break;
		    }

		    // status counts stored tokens. In the example above, the seconds and time-zone tokens
		    // reach 6 and 7 and fall to the default case.
		    status++;
		    buffer.delete(0, buffer.length());
		}
	    } else {
		buffer.append(c);
	    }
	}

	buffer = null;

	Calendar calendar = Calendar.getInstance();
	// A missing year or day reaches Integer.parseInt as null and throws NumberFormatException; an
	// unknown month becomes January.
	calendar.set(Calendar.YEAR, Integer.parseInt(year));
	calendar.set(Calendar.MONTH, parseMonthOrWeekday(month));
	calendar.set(Calendar.DATE, Integer.parseInt(day));

	// Only year, month and date are set, so the returned milliseconds keep the current time of day
	// from Calendar.getInstance(). Hour and minute are parsed but used only by relativeTimeText.
	long time = calendar.getTime().getTime();
	calendar = null;
	return time;
    }

}
