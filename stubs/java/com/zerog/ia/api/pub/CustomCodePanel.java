// Stand-in for InstallAnywhere's CustomCodePanel; the host sets customCodePanelProxy before setupUI.
package com.zerog.ia.api.pub;

import java.awt.Panel;

public abstract class CustomCodePanel extends Panel {

    private static final long serialVersionUID = 1L;

    protected CustomCodePanelProxy customCodePanelProxy;

    public boolean setupUI(CustomCodePanelProxy proxy) {
        return true;
    }

    public boolean okToContinue() {
        return true;
    }

    public void panelIsDisplayed() {
    }

    public String getTitle() {
        return "";
    }
}
