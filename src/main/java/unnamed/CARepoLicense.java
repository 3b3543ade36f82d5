package unnamed;

import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallException;

import core.CustomCodeActionShim;
import core.InstallerState;

import java.io.IOException;

import manifest.UnsupportedArchiveException;

import repository.ExternalRepositoryException;

/**
 * This class is a custom code action that can be invoked by install builder.
 */
public class CARepoLicense extends CustomCodeActionShim {
	
 	/**
 	 * These are kept as fields so that SetErrorMessage can build the same message as the exception
 	 * path. strManifestName stays empty when no manifest is loaded.
 	 */
 	private String strSelectedProduct = "";
	private String strManifestName = "";
	
	/**
	 * Gets the license of the selected product from the repository.
	 * 
	 * @param ip proxy object
	 * @exception InstallException from component
	 */


	@Override
	public void installImpl(IAProxy ip) throws InstallException {
		
		//proxy value $SELECTED_PRODUCT$
		strSelectedProduct = ip.substitute("$SELECTED_PRODUCT$");
		
		//get extraction directory from proxy
		String strExtractionDirectory = ip.substitute(InstallerState.IDS_IA_EXTRACTIONDIR_VARIABLE);
		
		//get manifest file name for debugging
		if (InstallerState.manifest != null)
			strManifestName = InstallerState.manifest.getManifestName();
		
		//construct component
		RepoLicense licenseComponent = new RepoLicense(strSelectedProduct,strExtractionDirectory);
		 
		// Failures are never rethrown here. A non-SUCCESS code and the caught exceptions both just
		// set $CAGETLICENSEFROMREPO_EXCEPTION$ and let the install continue.
		ip.setVariable("$CAGETLICENSEFROMREPO_EXCEPTION$", "");
		try
		{
			RepoLicense.installPartError errCode = licenseComponent.GetLicense();
			if (errCode != RepoLicense.installPartError.SUCCESS)
			{
				SetErrorMessage(  ip);
			}
		}
		catch(ExternalRepositoryException  | IOException | UnsupportedArchiveException e)
		{
			String strMsg = String.format(InstallerState.LOCALIZED_GET_REPO_LICENSE_ERROR, strSelectedProduct, strManifestName);
			InstallerState.log.error("CARepoLicense", strMsg,e.getLocalizedMessage());
			// On this path the variable holds the exception text, while the formatted message only
			// goes to the log.
			ip.setVariable("$CAGETLICENSEFROMREPO_EXCEPTION$", e.getLocalizedMessage());
		}
	}
	
	
	/**
	 * Installation state calls this method. This method will pass the proxy to each component for updating the progress
	 * dialog text.
	 * 
	 * @return Status message
	 */
	@Override
	public String getInstallStatusMessage() {
		return "Executing command...";
	}



	/**
	 * Nothing to undo on uninstall.
	 * 
	 * @exception InstallException from component
	 */
	@Override
	public void uninstallImpl(IAProxy up) throws InstallException {
	}

	/**
	 * Uninstallation state calls this method. This method will pass the proxy to each component for updating the progress
	 * dialog text.
	 * 
	 * @return Status message
	 */
	@Override
	public String getUninstallStatusMessage() {
		return "Executing command..";
	}
	
	/**
	 * Handles a non-SUCCESS result code, which has no exception text. In this case the formatted
	 * message itself becomes the variable value.
	 */
	private void SetErrorMessage(IAProxy ip) {
		InstallerState.log.enter(this);
		
		String strMsg = String.format(InstallerState.LOCALIZED_GET_REPO_LICENSE_ERROR, strSelectedProduct,strManifestName);
		InstallerState.log.error("CARepoLicense", strMsg);
		ip.setVariable("$CAGETLICENSEFROMREPO_EXCEPTION$", strMsg);
	
		InstallerState.log.exit(this);
		
	}



}
