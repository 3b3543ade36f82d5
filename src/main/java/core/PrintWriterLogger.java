package core;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

/**
 * Concrete implementation of AbstractLogger that uses a PrintWriter to
 * do the work
 * 
 */
public class PrintWriterLogger extends AbstractLogger {
	
	private PrintWriter writer;
	
	public PrintWriterLogger(LogLevel level, String filename) throws FileNotFoundException {
		super(level);
		
		// Make sure full path exists
		File dir = new File(filename).getParentFile();
		// Null for a bare name such as "install.log". If mkdirs fails, the PrintWriter below
		// throws FileNotFoundException. An existing file is truncated.
		if (dir != null) {
			// There might not be a parent. That's why this
			// has to be in an if statement.
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
		writer = new PrintWriter(filename);
	}
	
	@Override
	protected void logImpl(LogLevel level, String action, String flags, 
						String msg, String remedialText) {
		if (writer == null || msg == null) {
			return;
		}
		
		StringBuffer text = new StringBuffer();
		
		// No separator follows flags: flags "E ", action "open", msg "x" gives "E open: x". Null
		// flags append the text "null".
		text.append(flags);
		
		if (action != null){
			text.append(action);
			text.append(": ");
		}
		text.append(msg);
		
		if (remedialText != null){
			text.append(" ");
			text.append(remedialText);
		}
		writer.println(text.toString());
		// Flushed per line so entries reach the file even if the process ends abruptly.
		writer.flush();
	}
	
}
