package core;

import java.util.ArrayList;

/**
 * Multiplexing log.
 * 
 * If you have multiple loggers and want to treat them as one logger...
 * Any log action on this class causes a log action with the same data
 * on all of the loggers in the list.
 */
public class MultiLogger extends AbstractLogger {
	public ArrayList<AbstractLogger> loggers;

	/**
	 * Constructor
	 */
	public MultiLogger() {
		// Starts at ALL; openLogFile then calls setLevel to match the logger it wraps.
		super(LogLevel.ALL);
		loggers = new ArrayList<AbstractLogger>();
	}

	/**
	 * Set the level and pass it down to the loggers.
	 * 
	 * @param level used to control logging in AbstractLogger
	 */
	@Override
	public void setLevel(LogLevel level) {
		// Pushed down to every child, so nested MultiLoggers end up at one level.
		this.level = level;
		for (AbstractLogger logger : loggers) {
			logger.setLevel(level);
		}
	}

	/**
	 * Log data
	 * Ignore log level at this level. The loggers will filter out data
	 * according to their settings.
	 * 
	 * @param level LogLevel
	 * @param action Name of log action to invoked
	 * @param prefix Text written before the action
	 * @param msg Data to be logged
	 * @param remedialText Data to be logged
	 */
	@Override
	protected void logImpl(LogLevel level, String action,
							String prefix, String msg, String remedialText) {
		// Forwards in list order; an exception from one logger stops the loggers after it.
		for (AbstractLogger logger : loggers) {
			logger.logImpl(level, action, prefix, msg, remedialText);
		}
	}
}
