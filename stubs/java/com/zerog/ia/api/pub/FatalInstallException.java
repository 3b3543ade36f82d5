// Stand-in for InstallAnywhere's FatalInstallException, which ends the installation.
package com.zerog.ia.api.pub;

public class FatalInstallException extends InstallException {

    private static final long serialVersionUID = 1L;

    public FatalInstallException(String message) {
        super(message);
    }
}
