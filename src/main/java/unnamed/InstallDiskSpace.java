/*
 * Estimates the disk space the selected installation needs, compares it with the free space at the
 * install location, and publishes both as installer variables. installImpl marks manifest
 * installables as selected from $CHOSEN_FEATURE_LIST$ and the install type, sums their size, and
 * sets size variables in bytes, megabytes and gigabytes. It then reads free space from the nearest
 * existing directory of $USER_INSTALL_DIR$ and calls validateDiskSpace. The two float fields carry
 * the gigabyte figures between these methods, and validateDiskSpace relies on m_installProxy being
 * set by installImpl first.
 */
package unnamed;

import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallException;

import core.CustomCodeActionShim;
import core.InstallerState;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Locale;

import manifest.Installable;

public class InstallDiskSpace extends CustomCodeActionShim {

	String m_strInstallDestination = "";

	CustomError m_InstallLog = null;

	CustomError m_UninstallLog = null;

	IAProxy m_installProxy = null;

	String m_strChosenFeature = "";

	/**
	 * Stays Custom unless $BISRVR_INSTALLTYPE_READY$ is exactly "1". In that case it becomes Easy,
	 * and IsThisAnEasyInstallInstallable can then match.
	 */
	String m_strInstallType = "Custom";
	    float	diskSpaceAvailableGB = 0.0f;
		float	diskSpaceRequiredGB = 0.0f;

	public void installImpl (IAProxy ip) throws InstallException {
		if (ip != null) {
			m_installProxy = ip;
			m_InstallLog = (CustomError) ip.getService (CustomError.class);
			m_InstallLog.setLogDescription ("Calculating Disk space: ");
			m_InstallLog.log ();

			m_strChosenFeature = ip.substitute ("$CHOSEN_FEATURE_LIST$");

			String strChosenInstallType = ip.substitute ("$BISRVR_INSTALLTYPE_READY$");

			if (strChosenInstallType.equals ("1")) {
				m_strInstallType = "Easy";
			}

			manifest.InstallManifest iManifest = CARepositoryState.GetRepositoryState ()
					.GetInstallSelectedManifest ();
			InstallerState.log.debug ("InstallDiskspace imanifest null?", (iManifest == null) ? "yep" : "nope");

			String strLog = "Manifest used for installation: "
					+ CARepositoryState.GetRepositoryState ()
							.GetInstallSelectedManifestName ();

			if (m_InstallLog != null) {
				m_InstallLog.appendMessage (strLog);
				m_InstallLog.log ();
			}
			InstallerState.log.info ("Install diskSpace",strLog);
			iManifest.ResetInstallableInstallSelectedStatus ();

			for (Installable installItem : iManifest.getInstallables ()) {
				// Items already marked, for example as a reference of an item handled earlier in
				// the loop, are skipped.
				if (installItem.isSelectedForInstallation () == false) {

					if (IsInstallableChosenForInstallation (installItem)) {
						installItem.setSelectedForInstallation (true);

						// also select the referenced installables, two levels deep
						if (installItem.getinstallablesRef () != null) {
							// Each reference, and each reference of that reference, is marked
							// without its own check, so an unchosen item is counted whenever a
							// chosen item names it. Deeper levels are not followed.
							for (String ref : installItem.getinstallablesRef ()) {
								iManifest.getInstallable (ref)
										.setSelectedForInstallation (true);
								Installable installSubItem = iManifest
										.getInstallable (ref);

								if (installSubItem.getinstallablesRef () != null) {
									for (String refSubItem : installSubItem
											.getinstallablesRef ()) {
										iManifest
												.getInstallable (refSubItem)
												.setSelectedForInstallation (true);
									}
								}
							}
						}

					}
				}

			}

			long totalInstallSizeCompressed = iManifest
					.getSelectedInstallablesSize ();
						// The compressed total is doubled before conversion. For example,
						// 629,145,600 bytes compressed gives 1,258,291,200 bytes, which is 1200 MB
						// and 1.171875 GB.
						double totalInstallSize = totalInstallSizeCompressed * 2;
			double totalInstallSizeroundoff = Math.round(totalInstallSize * 100.0) / 100.0;



			double totalInstallSizeInMb = totalInstallSizeroundoff / (1024 * 1024);
			diskSpaceRequiredGB =((float) totalInstallSizeroundoff/(1024*1024*1024));
			// The pattern keeps at most two decimals with no grouping, and CEILING rounds up, so
			// 1.171875 GB shows as 1.18 and the byte total as 1258291200.
			DecimalFormat df = new DecimalFormat("#.##");
    		df.setRoundingMode(RoundingMode.CEILING);
			ip.setVariable ("$TOTAL_INSTALL_SIZE_BYTES$", df.format(totalInstallSizeroundoff));

			ip.setVariable ("$TOTAL_INSTALL_SIZE_IN_GIGABYTES$",df.format(diskSpaceRequiredGB));
			ip.setVariable ("$TOTAL_INSTALL_SIZE_IN_MEGABYTES$", df.format(totalInstallSizeInMb));
			String checkDir = ip.substitute ("$USER_INSTALL_DIR$");
		
			File f = new File (ip.substitute (checkDir));

			 // Free space is read from the nearest existing ancestor, since the chosen install
			 // directory need not exist yet. The walk stops at a path with no parent.
			 boolean dirExists = f.exists();
            // walk up to the nearest existing parent directory
            while (!dirExists && f.getAbsoluteFile().getParent() != null) {
                checkDir = f.getAbsoluteFile().getParent();
                f = new File(checkDir);
                dirExists = f.exists();
            }
			// Free space is counted in GB with its fraction, as the required size is.
			diskSpaceAvailableGB = ((float) f.getUsableSpace()/(1024*1024*1024));
			ip.setVariable ("$AVAILABLE_SPACE_IN_GIGABYTES$", diskSpaceAvailableGB);
			// Cleared before validateDiskSpace so that a warning set on an earlier run does not
			// remain when space now suffices.
			ip.setVariable ("$INSUFFICIENT_DISKSPACE_WARNING$", "$EMPTY_STRING$");
			validateDiskSpace();
		}

	}

	public String getInstallStatusMessage () {
		return "Executing command...";
	}

	public String getUninstallStatusMessage () {
		return "Executing command..";
	}

	public void uninstallImpl (IAProxy up) throws InstallException {

	}

	/**
	 * Splits the chosen list on commas and returns true on the first token whose mapped
	 * installable name matches this item, ignoring case. Tokens with no case, and an empty list,
	 * match nothing. In an Easy install the Easy item is accepted before the list is read.
	 */
	boolean IsInstallableChosenForInstallation (Installable installItem) {
		boolean bRet = false;
		String strChosenFeatures = m_strChosenFeature;
		String[] strList = strChosenFeatures.split (",");

		if (IsThisAnEasyInstallInstallable (installItem))
			return true;

		for (int i = 0; i < strList.length; i++) {
			String strFeature = strList[i];

			switch (strFeature) {
				case "FTR_APPTIER" :
					if (installItem.getName ().compareToIgnoreCase (
							"CASRVR_AppTier") == 0) {
						return true;
					}
					break;
				case "FTR_DATATIER" :
					if (installItem.getName ().compareToIgnoreCase (
							"CASRVR_DataTier") == 0) {
						return true;
					}
					break;
				case "FTR_GATETIER" :
					if (installItem.getName ().compareToIgnoreCase (
							"CASRVR_Gate") == 0) {
						return true;
					}
					break;
				case "FTR_FM" :
					if (installItem.getName ().compareToIgnoreCase (
							"CACLIENT_fm") == 0) {
						return true;
					}
					break;
				case "FTR_DCUBE" :
					if (installItem.getName ().compareToIgnoreCase (
							"CACLIENT_dcubemodel") == 0) {
						return true;
					}
					break;
				case "FTR_DQA" :
					if (installItem.getName ().compareToIgnoreCase (
							"CACLIENT_dqa") == 0) {
						return true;
					}
					break;
				case "FTR_LCM" :
					if (installItem.getName ().compareToIgnoreCase (
							"CACLIENT_lcm") == 0) {
						return true;
					}
					break;
				case "FTR_JUPYTER" :
					if (installItem.getName ().compareToIgnoreCase (
							"CA_JupyterServer") == 0) {
						return true;
					}
					break;
				case "FTR_SDK" :
					if (installItem.getName ().compareToIgnoreCase (
							"CA_SDK") == 0) {
						return true;
					}
					break;

			}

		}

		return bRet;

	}

	boolean IsThisAnEasyInstallInstallable (Installable installItem) {
		if (m_strInstallType.compareTo ("Easy") == 0
				&& installItem.getName ().compareToIgnoreCase (
						"CASRVR_EasyInstall") == 0) {
			return true;
		}
		return false;
	}

	void validateDiskSpace () {
		String info1,info2,info3,info4;
		
		String strLog;
		strLog = "Required Disk space: " + diskSpaceRequiredGB + "GB";
		strLog = strLog + "\nAvailable Disk space: " + diskSpaceAvailableGB + "GB";
		if (m_InstallLog != null) {
			m_InstallLog.appendMessage (strLog);
			m_InstallLog.log ();
		}
		m_strInstallDestination = m_installProxy.substitute ("$USER_INSTALL_DIR$");
		
		// Compares the unrounded gigabyte floats. For example, with 1.171875 GB required and 1.1
		// GB free the warning is built, while equal values pass.
		if (diskSpaceAvailableGB < diskSpaceRequiredGB) {
		     // Each message is looked up for the current locale and falls back to the English text
		     // when that lookup returns an empty string.
		     info1 = m_installProxy.getValue("InstallDiskSpace.info1");   
		     if(info1.equals("")) 
		     {
		    	 info1 = m_installProxy.getValue("InstallDiskSpace.info1", Locale.ENGLISH); 
		     }
		     
		     info2 = m_installProxy.getValue("InstallDiskSpace.info2");   
		     if(info2.equals("")) 
		     {
		    	 info2 = m_installProxy.getValue("InstallDiskSpace.info2", Locale.ENGLISH); 
		     }
		     
		     info3 = m_installProxy.getValue("InstallDiskSpace.info3");
		     if(info3.equals("")) 
		     {
		    	 info3 = m_installProxy.getValue("InstallDiskSpace.info3", Locale.ENGLISH); 
		     }
		     info4 = m_installProxy.getValue("InstallDiskSpace.info4");
		     if(info4.equals("")) 
		     {
		    	 info4 = m_installProxy.getValue("InstallDiskSpace.info4", Locale.ENGLISH); 
		     }
		     
		     DecimalFormat df = new DecimalFormat("#.##");
			   df.setRoundingMode(RoundingMode.CEILING);
			   
			strLog = info1 + " " + m_strInstallDestination;
			// The required size uses the rounded-up format while the available size is printed as
			// the raw float, for example 1.18GB required against 1.1GB available.
			strLog = strLog + "\n" + info2 + " " + df.format(diskSpaceRequiredGB) + "GB" +
			"\n" + info3 + " " + diskSpaceAvailableGB + "GB";
			strLog = strLog + "\n" + info4;
			if (m_InstallLog != null) {
				m_InstallLog.appendError (strLog, 97);
				m_InstallLog.log ();
			}
			// The same text is stored in $INSUFFICIENT_DISKSPACE_WARNING$, replacing the empty
			// value set by installImpl.
			m_installProxy.setVariable ("$INSUFFICIENT_DISKSPACE_WARNING$",
					strLog);
		}
	}

}
