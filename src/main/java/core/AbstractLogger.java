/*
 * Defines a leveled logger: each public method checks its level against the logger's current
 * level, builds a bracketed prefix holding the installer version and the current time, masks
 * credentials in URLs in the message, and hands everything to the subclass's logImpl. The version
 * is read once from a classpath resource and shared by all instances. enter, exit and trace add
 * the caller's class and method name as the action.
 */
package core;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.LocalDateTime;

public abstract class AbstractLogger {

    /**
     * Each prefix takes two arguments, the installer version and then the timestamp, giving for
     * example "[<version> <timestamp> INFO] ".
     */
    protected static final String INFO_PREFIX = "[%s %s INFO] ";
    protected static final String WARNING_PREFIX = "[%s %s WARNING] ";
    protected static final String ERROR_PREFIX = "[%s %s ERROR] ";
    protected static final String DEBUG_PREFIX = "[%s %s DEBUG] ";
    protected static final String TRACE_PREFIX = "[%s %s TRACE] ";
    protected static final String LOG_PREFIX = "[%s %s] ";

    /**
     * Static, so every logger instance shares one value; it stays null until the first message
     * builds a prefix.
     */
    private static String installerVersion = null;

    protected LogLevel level = LogLevel.NONE;


    protected AbstractLogger(LogLevel level) {
        this.level = level;
    }


    public void setLevel(LogLevel level) {
        this.level = level;
    }


    public LogLevel getLevel() {
        return level;
    }


    /**
     * Called only after the level check has passed, with the prefix already formatted and, except
     * for trace messages, the message already masked.
     */
    protected abstract void logImpl(LogLevel level, String action, String prefix, String msg, String remedialText);


    public void info(String action, String msg) {
        info(action, msg, null);
    }


    public void info(String action, String msg, String remedialText) {
        // A message is emitted only when its level's code is at most the logger's current code, so
        // raising the level's code admits more kinds of message.
        if (LogLevel.INFO.code <= level.code) {
            logImpl(LogLevel.INFO, action, getLogPrefix(INFO_PREFIX), cleanMsg(msg), remedialText);
        }
    }


    public void warning(String action, String msg) {
        warning(action, msg, null);
    }


    public void warning(String action, String msg, String remedialText) {
        if (LogLevel.WARNING.code <= level.code) {
            logImpl(LogLevel.WARNING, action, getLogPrefix(WARNING_PREFIX), cleanMsg(msg), remedialText);
        }
    }


    public void error(String action, String msg) {
        error(action, msg, null);
    }


    public void error(String action, String msg, String remedialText) {
        if (LogLevel.ERROR.code <= level.code) {
            logImpl(LogLevel.ERROR, action, getLogPrefix(ERROR_PREFIX), cleanMsg(msg), remedialText);
        }
    }


    public void debug(String action, String msg) {
        debug(action, msg, null);
    }


    public void debug(String action, String msg, String remedialText) {
        if (LogLevel.DEBUG.code <= level.code) {
            logImpl(LogLevel.DEBUG, action, getLogPrefix(DEBUG_PREFIX), cleanMsg(msg), remedialText);
        }
    }


    /**
     * Log an enter event.  This is equivalent to:
     *      trace(c, "enter");
     * @param c
     */
    public void enter(Object c) {
        if (LogLevel.TRACE.code <= level.code) {
            logImpl(LogLevel.TRACE, traceMethod(c), getLogPrefix(TRACE_PREFIX), "enter", null);
        }
    }


    /**
     * Log an exit event.  This is equivalent to:
     *      trace(c, "exit");
     * @param c
     */
    public void exit(Object c) {
        if (LogLevel.TRACE.code <= level.code) {
            logImpl(LogLevel.TRACE, traceMethod(c), getLogPrefix(TRACE_PREFIX), "exit", null);
        }
    }


    public void trace(Object c, String msg) {
        // Unlike the other methods, trace passes msg on without masking URL credentials.
        if (LogLevel.TRACE.code <= level.code) {
            logImpl(LogLevel.TRACE, traceMethod(c), getLogPrefix(TRACE_PREFIX), msg, null);
        }
    }


    public void log(String action, String msg) {
        log(action, msg, null);
    }


    public void log(String action, String msg, String remedialText) {
        // No level check here: log always reaches logImpl, tagged ALL.
        logImpl(LogLevel.ALL, action, getLogPrefix(LOG_PREFIX), cleanMsg(msg), remedialText);
    }


    private String cleanMsg(String msg) {
        if (msg != null) {
            msg = msg.replaceAll("http://.*@", "http://****@").replaceAll("https://.*@", "https://****@");
        }
        return msg;
    }


    private String traceMethod(Object c) {
        // Frame 0 is getStackTrace, 1 this method, 2 the public enter, exit or trace method, and 3
        // the method that called it. Adding or removing a wrapper changes which frame's method
        // name is reported.
        StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
        // The action is the runtime class of c plus the caller's method name, so c must not be
        // null.
        return c.getClass().getName() + "." + ste.getMethodName();
    }


    private String getLogPrefix(String format) {
        // The null check is repeated inside the synchronized loader so two threads racing here
        // read the resource only once.
        if (installerVersion == null) {
            getInstallerVersion();
        }
        return String.format(format, installerVersion, LocalDateTime.now().toString());
    }


    private synchronized void getInstallerVersion() {
        if (installerVersion == null) {
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(
                        getClass().getClassLoader().getResourceAsStream("installerVersion.txt")));
                // Only the first line of the resource is used; an empty resource yields null, so
                // loading is tried again on the next message.
                installerVersion = r.readLine();
                r.close();
            } catch (Exception e) {
                // A missing resource makes getResourceAsStream return null and the reader
                // constructor throw, which lands here.
                installerVersion = "unknown";
            }
        }
    }
}
