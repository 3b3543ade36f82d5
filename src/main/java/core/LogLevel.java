package core;

/**
 * Logging levels.
 * <p>
 * Log levels are used to control the level (verbosity) of logging performed.
 */
public enum LogLevel {
	/**
	 * Codes rise with verbosity, from NONE (0) to ALL (6).
	 */
	NONE(0),
	ERROR(1),
	WARNING(2),
	INFO(3),
	DEBUG(4),
	TRACE(5),
	ALL(6);
	
	public final int code;
	
	LogLevel(int code) {
		this.code = code;
	}
	
	
	/**
	 * Convert a string to a level
	 * @param s String to be converted
	 * @return LogLevel or null if the string is not valid.
	 */
	public static LogLevel fromString(String s) {
		// s must not be null. Uppercasing makes "Debug" match DEBUG.
		String us = s.toUpperCase();
		for (LogLevel ll : LogLevel.values()) {
			if (ll.toString().equals(us)) {
				return ll;
			}
		}
		return null;
	}
}
