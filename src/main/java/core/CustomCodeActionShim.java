package core;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

/**
 * Abstract shim around CustomCodeAction that logs entry, exit and failures of the install and
 * uninstall actions and delegates the work to the installImpl and uninstallImpl methods.
 */
public abstract class CustomCodeActionShim extends CustomCodeAction {

    /**
     * Method called by IA software to perform install actions.
     *
     * @param ip The IA install proxy.
     * @throws InstallException
     */
    @Override
    public void install(InstallerProxy ip) throws InstallException {
        // The exit entry is written only when installImpl returns normally.
        InstallerState.log.enter(this);
        try {
            installImpl(ip);
        } catch (Throwable t) {
            InstallerState.log.error(getClass().getName() + ".install", t.toString());
            throw t;
        }
        InstallerState.log.exit(this);
    }


    /**
     * Method called by IA software to perform uninstall actions.
     *
     * @param up The IA uninstall proxy.
     * @throws InstallException
     */
    @Override
    public void uninstall(UninstallerProxy up) throws InstallException {
        InstallerState.log.enter(this);
        try {
            uninstallImpl(up);
        } catch (Throwable t) {
            // This is logged under "<class>.uninstall" and rethrown unchanged, so the caller still
            // sees the failure.
            InstallerState.log.error(getClass().getName() + ".uninstall", t.toString());
            throw t;
        }
        InstallerState.log.exit(this);
    }


    protected abstract void installImpl(IAProxy ip) throws InstallException;


    protected abstract void uninstallImpl(IAProxy up) throws InstallException;
}
