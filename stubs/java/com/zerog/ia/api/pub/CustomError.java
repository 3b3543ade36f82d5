// Stand-in for InstallAnywhere's CustomError service: the installer log. log() writes to standard
// output what was set and appended since the last log().
package com.zerog.ia.api.pub;

public class CustomError {

    private final StringBuilder entry = new StringBuilder();
    private String description = null;
    private String remedialText = null;

    public void appendError(String message, int number) {
        entry.append("Error ").append(number).append(": ").append(message).append(System.lineSeparator());
    }

    public void appendMessage(String message) {
        entry.append(message).append(System.lineSeparator());
    }

    public void setLogDescription(String text) {
        description = text;
    }

    public void setRemedialText(String text) {
        remedialText = text;
    }

    public void log() {
        StringBuilder out = new StringBuilder();
        if (description != null) {
            out.append(description).append(System.lineSeparator());
        }
        out.append(entry);
        if (remedialText != null) {
            out.append(remedialText).append(System.lineSeparator());
        }
        // This stub prints the entry to standard output, whereas InstallAnywhere writes it to the
        // installation log.
        System.out.print(out);
        entry.setLength(0);
        description = null;
        remedialText = null;
    }
}
