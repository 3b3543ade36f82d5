// Stand-in for InstallAnywhere's InstallException, thrown by custom code to report a failure.
package com.zerog.ia.api.pub;

public class InstallException extends Exception {

    private static final long serialVersionUID = 1L;

    public InstallException(String message) {
        super(message);
    }
}
