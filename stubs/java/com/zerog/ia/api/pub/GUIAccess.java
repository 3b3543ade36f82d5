// Stand-in for InstallAnywhere's GUIAccess service, given by the window of the installer runner.
package com.zerog.ia.api.pub;

public interface GUIAccess {

    void setPreviousButtonEnabled(boolean enabled);
}
