/*
 * Turns three per-tier flag variables into a comma-separated feature list and writes it to both
 * $CHOSEN_FEATURE_LIST$ and $CHOSEN_INSTALL_FEATURE_LIST$. InstallDiskSpace later splits the first
 * of these on commas to pick manifest installables. A flag counts only when its value is exactly
 * "1", and tiers are added in a fixed order: app, data, gateway. When no flag is set, the lists
 * end up empty and diagnostic lines are logged, and uninstall does nothing.
 */
package unnamed;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import core.InstallerState;

import java.io.File;

/*
* InitializeChosenFeatureVariable
*/
public class InitializeChosenFeatureVariable extends CustomCodeAction
{

	public String getInstallStatusMessage()
	{
		return "Executing command...";
	}

	public String getUninstallStatusMessage()
	{
		return "Executing command..";
	}

	public void install( InstallerProxy ip ) throws InstallException
	{
		String strChosenFeatureList = "";
		// Both lists are reset before the flags are read, so nothing from an earlier run survives
		// if a later step fails.
		ip.setVariable( "$CHOSEN_FEATURE_LIST$", "$EMPTY_STRING$" );
		ip.setVariable( "$CHOSEN_INSTALL_FEATURE_LIST$", "$EMPTY_STRING$" );

		String strAppTier = ip.substitute("$BISRVR_FEATURE_APPTIER$") ;
		String strDataTier = ip.substitute("$BISRVR_FEATURE_DATATIER$") ;
		String strGatewayTier = ip.substitute("$BISRVR_FEATURE_GATEWAY$") ;
		

		if(strAppTier.compareTo("1") == 0)
			{
				strChosenFeatureList = "FTR_APPTIER";
			}
			
			// A comma is added only when the list already has an entry, which keeps a comma off
			// the front. For example, app "0", data "1" and gateway "1" give
			// FTR_DATATIER,FTR_GATETIER.
			if(strDataTier.compareTo("1") == 0 &&  strChosenFeatureList.isEmpty() == false)
			{
				strChosenFeatureList  = strChosenFeatureList.concat(",FTR_DATATIER");
			}
			else if (strDataTier.compareTo("1") == 0)
			{
				strChosenFeatureList  = "FTR_DATATIER";
			}
			if(strGatewayTier.compareTo("1") == 0  &&  strChosenFeatureList.isEmpty() == false)
			{
				strChosenFeatureList  = strChosenFeatureList.concat(",FTR_GATETIER");
			}
			else if(strGatewayTier.compareTo("1") == 0)
			{
				strChosenFeatureList  = "FTR_GATETIER";
			}
			ip.setVariable( "$CHOSEN_FEATURE_LIST$", strChosenFeatureList );
			ip.setVariable( "$CHOSEN_INSTALL_FEATURE_LIST$", strChosenFeatureList );
			ip.setVariable( "$VARIABLEXYZ$", strAppTier );
			// An empty list means no tier flag was exactly "1". The error names the cmplst.txt
			// path under $USER_INSTALL_DIR$, and the list and flag values are logged so the input
			// that was missing can be traced.
			if(strChosenFeatureList.isEmpty())
			{
				String strCmplst = ip.substitute("$USER_INSTALL_DIR$") + File.separator + "cmplst.txt";
				InstallerState.log.error("InitializeChosenFeatureVariable", InstallerState.LOCALIZED_INITIALIZECHOSENFEATUREVARIABLE_EMPTYERROR + strCmplst);
				InstallerState.log.log("InitializeChosenFeatureVariable", InstallerState.LOCALIZED_INITIALIZECHOSENFEATUREVARIABLE_POSSIBLESOLUTION );
				InstallerState.log.log("InitializeChosenFeatureVariable", "CHOSEN_FEATURE_LIST=" + ip.substitute("$CHOSEN_FEATURE_LIST$"));				
				InstallerState.log.log("InitializeChosenFeatureVariable", "CHOSEN_INSTALL_FEATURE_LIST=" + ip.substitute("$CHOSEN_INSTALL_FEATURE_LIST$"));
				InstallerState.log.log("InitializeChosenFeatureVariable", "BISRVR_FEATURE_APPTIER=" + ip.substitute("$BISRVR_FEATURE_APPTIER$"));
				InstallerState.log.log("InitializeChosenFeatureVariable", "BISRVR_FEATURE_DATATIER=" + ip.substitute("$BISRVR_FEATURE_DATATIER$"));
				InstallerState.log.log("InitializeChosenFeatureVariable", "BISRVR_FEATURE_GATEWAY=" + ip.substitute("$BISRVR_FEATURE_GATEWAY$"));
			}
			
			InstallerState.log.debug("InitializeChosenFeatureVariable",strChosenFeatureList);
	}

	public void uninstall( UninstallerProxy up ) throws InstallException
	{
	}
}
