/*
 * Collects the values of four installer variables into one block with one value per line and
 * stores it in $RUNNING_SERVICES_LIST$. The install and uninstall paths run the same steps, one
 * through InstallerProxy and one through UninstallerProxy, and both write the same variable.
 * Values are taken in a fixed order and empty ones are skipped, so the block holds only the
 * variables that resolved to text.
 */
package unnamed;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

/*
 * Class FormatRunningServicesStrings
 * Builds the list of running services into $RUNNING_SERVICES_LIST$.
 */
public class FormatRunningServicesStrings extends CustomCodeAction
{

	public String getInstallStatusMessage()
	{
		return "Executing command...";
	}

	public String getUninstallStatusMessage()
	{
		return "Executing command..";
	}

	/**
	 * Reads all four variables first, then appends each non-empty one followed by
	 * System.lineSeparator(). For example, with only the first and third set to A and C, the
	 * result is separator, A, separator, C, separator.
	 */
	public void install( InstallerProxy ip ) throws InstallException
	{
		String strServiceApacheDS = ip.substitute( "$SERVICE_APACHEDS$" ); // Apache Directory Service
		String strServiceIBMCognos = ip.substitute( "$SERVICE_IBMCOGNOS$" ); //IBM Cognos 
		String strServiceInformixCognosCM = ip.substitute( "$SERVICE_INFORMIX_COGNOSCM$" ); //Informix Cognos Content Manager
		String strServiceInformixIDSMsg = ip.substitute( "$SERVICE_INFORMIX_IDSMESSAGE$" );  // Informix IDS Message 
		// The block starts with a line separator before any value is added, so when all four
		// values are empty the stored variable is that single separator, not an empty string.
		String strReturnString = System.lineSeparator();
		
		// Apache Directory Service
		if ( ! strServiceApacheDS.isEmpty() )
		{
			strReturnString = strReturnString + strServiceApacheDS;
			strReturnString = strReturnString + System.lineSeparator() ;
		}
		
		// IBM Cognos
		if ( ! strServiceIBMCognos.isEmpty() )
		{
			strReturnString = strReturnString + strServiceIBMCognos;
			strReturnString = strReturnString + System.lineSeparator() ;
		}

		// Cognos Content Manager
		if (!strServiceInformixCognosCM.isEmpty())
		{
			strReturnString = strReturnString + strServiceInformixCognosCM;
			strReturnString = strReturnString + System.lineSeparator() ;
		}
		
		// Informix IDS Message
		if (!strServiceInformixIDSMsg.isEmpty())
		{
			strReturnString = strReturnString + strServiceInformixIDSMsg;
			strReturnString = strReturnString + System.lineSeparator() ;
		}

		// Replaces any earlier value of the variable, and the stored text always ends with a line
		// separator.
		ip.setVariable( "$RUNNING_SERVICES_LIST$", strReturnString ); 
	}

	/**
	 * Repeats install step for step through the uninstaller proxy, so both phases produce text in
	 * the same format, and a change to one needs the same change in the other.
	 */
	public void uninstall( UninstallerProxy up ) throws InstallException
	{
		String strServiceApacheDS = up.substitute( "$SERVICE_APACHEDS$" ); // Apache Directory Service
		String strServiceIBMCognos = up.substitute( "$SERVICE_IBMCOGNOS$" ); //IBM Cognos 
		String strServiceInformixCognosCM = up.substitute( "$SERVICE_INFORMIX_COGNOSCM$" ); //Informix Cognos Content Manager
		String strServiceInformixIDSMsg = up.substitute( "$SERVICE_INFORMIX_IDSMESSAGE$" );  // Informix IDS Message 
		String strReturnString = System.lineSeparator();
		
		// Apache Directory Service
		if ( ! strServiceApacheDS.isEmpty() )
		{
			strReturnString = strReturnString + strServiceApacheDS;
			strReturnString = strReturnString + System.lineSeparator() ;
		}
		
		// IBM Cognos
		if ( ! strServiceIBMCognos.isEmpty() )
		{
			strReturnString = strReturnString + strServiceIBMCognos;
			strReturnString = strReturnString + System.lineSeparator() ;
		}

		// Cognos Content Manager
		if (!strServiceInformixCognosCM.isEmpty())
		{
			strReturnString = strReturnString + strServiceInformixCognosCM;
			strReturnString = strReturnString + System.lineSeparator() ;
		}
		
		// Informix IDS Message
		if (!strServiceInformixIDSMsg.isEmpty())
		{
			strReturnString = strReturnString + strServiceInformixIDSMsg;
			strReturnString = strReturnString + System.lineSeparator() ;
		}

		up.setVariable( "$RUNNING_SERVICES_LIST$", strReturnString ); 
	}
}
