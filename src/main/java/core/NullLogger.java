package core;

/**
 * Logger that ignores data.
 * Useful as a default assignment. Then code need not check
 * for logger being null.
 */
public class NullLogger extends AbstractLogger{
	
	/**
	 * Package-private, so only code in core can create one.
	 */
	NullLogger() {
		super( LogLevel.NONE);
	}

	@Override
	protected void logImpl(LogLevel level, String action, String flags, 
						String msg, String remedialText) {
		// Intentionally discards the data.
	}	
}
