/*
 * Collects the installer variables for the install directory, the two install types and the three
 * feature tiers into a Properties object, and hands it to ValidateResponseFile. When the ready
 * install type is "1", the user name and password are added as well. The validation result is
 * stored in $RESPONSE_VALIDATION_ERRORMESSAGE$ and logged. When validation passes and the
 * directory is detected as an upgrade, missing install types are then derived from the presence of
 * an informix directory. Uninstall does nothing.
 */
package unnamed;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import core.InstallerState;

import java.io.File;
import java.util.Properties;

public class ValidateSilentParameters extends CustomCodeAction
{
  public static final String INFORMIXDIR = "informix";
  public static final String ZERO = "0";
  public static final String ONE = "1";
  public static final String BISRVR_INSTALLTYPE_READY =
    "$BISRVR_INSTALLTYPE_READY$";
  public static final String BISRVR_INSTALLTYPE_CUSTOM =
    "$BISRVR_INSTALLTYPE_CUSTOM$";
  public static final String USER_INSTALL_DIR = "$USER_INSTALL_DIR$";

  public ValidateSilentParameters()
  {
  }

  @Override
  public String getInstallStatusMessage()
  {
    return "Executing command...";
  }

  @Override
  public String getUninstallStatusMessage()
  {
    return "Executing command..";
  }

  @Override
  public void install(InstallerProxy ip) throws InstallException
  {
    ValidateResponseFile response = null;
    Properties props = new Properties();

    // substitute resolves each installer variable reference, and the results go into props under
    // the same names without the dollar signs, which is the form ValidateResponseFile receives.
    String IA_INSTALL_DIR = ip.substitute("$USER_INSTALL_DIR$");
    String IA_INSTALLTYPE_READY = ip.substitute("$BISRVR_INSTALLTYPE_READY$");
    String IA_INSTALLTYPE_CUSTOM =
      ip.substitute("$BISRVR_INSTALLTYPE_CUSTOM$");
    String IA_FEATURE_DATA = ip.substitute("$BISRVR_FEATURE_DATATIER$");
    String IA_FEATURE_APP = ip.substitute("$BISRVR_FEATURE_APPTIER$");
    String IA_FEATURE_GATE = ip.substitute("$BISRVR_FEATURE_GATEWAY$");

    props.put("USER_INSTALL_DIR", IA_INSTALL_DIR);
    props.put("BISRVR_INSTALLTYPE_READY", IA_INSTALLTYPE_READY);
    props.put("BISRVR_INSTALLTYPE_CUSTOM", IA_INSTALLTYPE_CUSTOM);
    props.put("BISRVR_FEATURE_DATATIER", IA_FEATURE_DATA);
    props.put("BISRVR_FEATURE_APPTIER", IA_FEATURE_APP);
    props.put("BISRVR_FEATURE_GATEWAY", IA_FEATURE_GATE);
    // The check is an exact match on the substituted text, so for any other value, including
    // empty, the user and password keys are absent from props.
    if (IA_INSTALLTYPE_READY.equals("1"))
    {
      String IA_USER = ip.substitute("$BISRVR_COGNOSUSER$");
      String IA_USER_PASSWORD =
        ip.substitute("$BISRVR_COGNOSUSER_PASSWORD$");
      props.put("BISRVR_COGNOSUSER", IA_USER);
      props.put("BISRVR_COGNOSUSER_PASSWORD", IA_USER_PASSWORD);
    }

    response = new ValidateResponseFile(props);
    // A null result means every parameter passed, and any other value is the message text; both
    // the upgrade step and the log branch below depend on that null.
    String strErrorMessage = response.validate(ip);
    // Install types are only defaulted after a successful validation, so props as validated still
    // holds the install types that came from the response file, possibly empty.
    if (strErrorMessage == null &&
        response.isUpgradeInstall(IA_INSTALL_DIR))
    {
      setInstallationTypesForUpgradeInstall(ip);
    }
    // This is set on every run, to null when validation passed, so later steps see only this run's
    // result.
    ip.setVariable("$RESPONSE_VALIDATION_ERRORMESSAGE$", strErrorMessage);
    if (strErrorMessage == null)
    {
      InstallerState.log.debug("ValidateSilentParameters()",
                               "All silent parameters are valid");
    }
    else
    {
      InstallerState.log.error("ValidateSilentParameters()",
                               strErrorMessage);
    }
  }

  /**
   * Nothing is undone on uninstall.
   */
  @Override
  public void uninstall(UninstallerProxy up) throws InstallException
  {
  }

  /**
   * For an upgrade install whose response file sets neither install type,
   * chooses the install type from whether an informix directory exists
   * under the install directory.
   */
  void setInstallationTypesForUpgradeInstall(InstallerProxy ip)
  {
    InstallerState.log
        .debug("ValidateSilentParameters:setInstallationTypesForUpgradeInstalls",
               "enter");
    // The values are read again from the installer rather than from props, because this method is
    // called on its own after validation.
    String userInstallDir = ip.substitute(USER_INSTALL_DIR);
    String easyInstallType = ip.substitute(BISRVR_INSTALLTYPE_READY);
    String customInstallType = ip.substitute(BISRVR_INSTALLTYPE_CUSTOM);

    //InstallType is not set in silent response file, try to check for it
    if ((easyInstallType.isEmpty()) && (customInstallType.isEmpty()))
    {
      //check for existence of informix directory
      File informixDir =
        new File(userInstallDir + File.separator + INFORMIXDIR);
      // Example: with install dir /opt/ca and an existing /opt/ca/informix directory, READY
      // becomes "1" and CUSTOM "0"; otherwise CUSTOM becomes "1" and READY "0", so exactly one of
      // the two is "1" afterwards. If either type was already non-empty, neither is touched.
      if (informixDir.isDirectory() && informixDir.exists())
      {
        ip.setVariable(BISRVR_INSTALLTYPE_READY, ONE);
        ip.setVariable(BISRVR_INSTALLTYPE_CUSTOM, ZERO);
      }
      else
      {
        ip.setVariable(BISRVR_INSTALLTYPE_CUSTOM, ONE);
        ip.setVariable(BISRVR_INSTALLTYPE_READY, ZERO);
      }

      InstallerState.log
          .debug("ValidateSilentParameters:setInstallationTypesForUpgradeInstalls:",
                 "Silent response install type missing entries are set as follows:");
      // The values are read back through substitute, so the log shows what the installer now
      // holds.
      InstallerState.log
          .debug("ValidateSilentParameters:setInstallationTypesForUpgradeInstalls:",
                 BISRVR_INSTALLTYPE_READY + "=" +
                 ip.substitute(BISRVR_INSTALLTYPE_READY));
      InstallerState.log
          .debug("ValidateSilentParameters:setInstallationTypesForUpgradeInstalls:",
                 BISRVR_INSTALLTYPE_CUSTOM + "=" +
                 ip.substitute(BISRVR_INSTALLTYPE_CUSTOM));
    }
    InstallerState.log.debug("ValidateSilentParameters:setInstallationTypesForUpgradeInstalls", "exit");
  }

}
