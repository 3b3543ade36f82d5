/*
 * Sends leveled log messages to the installer's CustomError service, which it looks up once from
 * the proxy at construction. Errors and warnings go through appendError with distinct codes; every
 * other level is appended as a plain message.
 */
package core;

import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.IAProxy;

public class IAProxyLogger extends AbstractLogger {

    private final CustomError ce;

    public IAProxyLogger(LogLevel level, IAProxy iap) {
        super(level);
        this.ce = (CustomError) iap.getService(CustomError.class);
    }


    @Override
    protected void logImpl(LogLevel level, String action, String prefix, String msg, String remedialText) {
        // Without the service, or with a null message, nothing is recorded.
        if (ce != null && msg != null) {
            switch (level) {
                case ERROR:
                    ce.appendError(msg, 97);
                    break;
                case WARNING:
                    ce.appendError(msg, 98);
                    break;
                default:
                    ce.appendMessage(msg);
                    break;
            }
            // The action and the remedial text are set only when present, and then log() records
            // the entry.
            if (action != null) {
                ce.setLogDescription(action);
            }
            if (remedialText != null) {
                ce.setRemedialText(remedialText);
            }
            ce.log();
        }
    }
}
