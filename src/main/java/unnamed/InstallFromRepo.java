/*
 * Installs the selected parts of a manifest from a repository and, on uninstall, removes the
 * installed tree. install reads installer variables into the member fields, marks the chosen
 * installables and those they reference, applies part overrides, and installs each distinct part
 * while updating progress. It then writes cmplst.txt, metadata_install.xml and a copy of the
 * manifest under uninstall/logs. The member fields carry values between these steps, so
 * InitializeMemberVariables must run first when install gets a null proxy. uninstall deletes the
 * saved manifest copies, then everything under the install directory except the uninstall and
 * install_backup entries.
 */
package unnamed;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import core.InstallerState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import manifest.CmpList;
import manifest.InstallMetadata;
import manifest.Installable;
import manifest.Part;

import repository.AbstractExternalRepository;

/**
 * General Install parts.
 */
public class InstallFromRepo extends CustomCodeAction {

    protected static final String IDS_REPO = "repo";
    protected static final String IDS_REPO_ZIP = "repo.zip";
    public static final String BACKSLASH = "\\";
    public static final String FORWARD_SLASH = "/";
    protected static final String IDS_ZIP = ".zip";
    protected static final String IDS_PREFIX_ARCHIVE = "archive-";
    protected static final String IDS_HTTP = "http";
    public static final String UNINSTALL     = "uninstall";
    public static final String LOGS          = "logs";
    /**
     * Glob for deleteFilesByFileNamePattern: any name that contains manifest and ends in .json.
     */
    public static final String MANIFEST_FILE_PATTERN="*manifest*.json";
    
    String                     m_strInstallDestination = "";
    String                     m_strLaunchDir = "";
    /**
     * Comma-separated feature tokens such as FTR_APPTIER, split up by
     * IsInstallableChosenForInstallation.
     */
    String                     m_strChosenFeature = "";
    /**
     * Starts as Custom and becomes Easy when BISRVR_INSTALLTYPE_READY is 1; only the exact value
     * Easy makes IsThisAnEasyInstallInstallable match.
     */
    String                     m_strInstallType = "Custom";
    String                     m_strInstallExecutable = "";
    /**
     * Both logs stay null until a proxy supplies them, so the helper methods check for null before
     * logging.
     */
    CustomError                m_InstallLog = null;
    CustomError                m_UninstallLog = null;
    /**
     * Null when install ran without a proxy; InstallParts then sets no progress text or
     * percentage.
     */
    InstallerProxy             m_installProxy = null;

    public InstallFromRepo() { }

    /**
     * Sets the same three fields that install would read from a proxy, for callers that pass a
     * null proxy to install.
     */
    public void InitializeMemberVariables(String strInstallLocation, String strChosenFeaures, String strInstallationType)
    {
        m_strInstallDestination = strInstallLocation;
        m_strChosenFeature = strChosenFeaures;
        m_strInstallType = strInstallationType;
        InstallerState.log.debug("InstallFromRepo::m_strInstallType: ", m_strInstallType);
        InstallerState.log.debug("InstallFromRepo::m_strChosenFeature: ", m_strChosenFeature);        
    }

    @SuppressWarnings("unused")
    @Override
    public void install(InstallerProxy ip) throws InstallException {

        // With a null proxy the fields keep the values from InitializeMemberVariables or their
        // defaults.
        if (ip != null)
        {
            m_installProxy = ip;
            m_InstallLog = (CustomError) ip.getService(CustomError.class);
            m_InstallLog.setLogDescription("Download and Extract Files: ");
            m_InstallLog.log(); // Call this for generating the appropriate UI 
            m_strLaunchDir = ip.substitute("$INSTALLER_LAUNCH_DIR$");
            m_strLaunchDir = m_strLaunchDir + File.separator;
            m_strInstallDestination = ip.substitute("$USER_INSTALL_DIR$");
            m_strChosenFeature = ip.substitute("$CHOSEN_FEATURE_LIST$");
            String strChosenInstallType = ip.substitute("$BISRVR_INSTALLTYPE_READY$");
            // Any value other than 1 leaves the install type as it was.
            if ( strChosenInstallType.equals("1"))
                m_strInstallType="Easy";
            m_strInstallExecutable = ip.substitute("$EXTRACTOR_EXECUTABLE$");
            
            InstallerState.log.debug("InstallFromRepo::m_strInstallType: ", m_strInstallType);
            InstallerState.log.debug("InstallFromRepo::m_strChosenFeature: ", m_strChosenFeature);
        }
        
        // Process Manifest to generate installables to be installed
        manifest.InstallManifest iManifest = ProcessManifest();
        // Selection has to come before InstallParts, which installs only installables already
        // flagged as selected.
        iManifest.applyOverrides(InstallerState.partOverrides);
        
        try {
            InstallParts(InstallerState.repository, iManifest);            
        }catch (Exception e1) {
        // A failed part aborts the whole install and keeps only the message; InstallParts has
        // already logged the stack trace.
        throw new FatalInstallException(e1.getMessage());
        }
        
        // Generate cmplst.txt
        try
        {
            CmpList.write(iManifest, m_strInstallDestination + File.separator + "cmplst.txt", m_strInstallType, m_strChosenFeature, m_strInstallExecutable);
        }
        catch (IOException e)
        {
            // A failed write of cmplst.txt is only logged, so the install goes on with the
            // metadata and manifest steps.
            String strLog = "Error generating the file cmplst.txt" + "\n" + e.getMessage() ;
            if(m_InstallLog !=null)
            {
                m_InstallLog.appendError(strLog, 97);
                m_InstallLog.log();
            }
        }
        // Generate metadata_install.xml
        try
        {
            // Written to <install>/configuration/<CONFIGURATION_METADATA_DIR>; an IOException is
            // only logged, as for cmplst.txt.
            InstallMetadata.write(iManifest, m_strInstallDestination + File.separator + "configuration" + File.separator + InstallerState.CONFIGURATION_METADATA_DIR, "metadata_install.xml");
        }
        catch (IOException e)
        {
            String strLog = "Error generating the file metadata_install.xml" + "\n" + e.getMessage() ;
            if(m_InstallLog !=null)
            {
                m_InstallLog.appendError(strLog, 97);
                m_InstallLog.log();
            }
        }
        
        // Saves the processed manifest into uninstall/logs, the directory where uninstall looks
        // for *manifest*.json files.
        installSelectedManifest(iManifest);
    }

    @Override
    public String getInstallStatusMessage() {
        return "Executing command...";
    }

    @Override
    public String getUninstallStatusMessage() {
        return "Executing command..";
    }

    @Override
    public void uninstall(UninstallerProxy up) throws InstallException {
        /* currently uninstall only deletes files and folders */
        
        m_strInstallDestination = up.substitute("$USER_INSTALL_DIR$");
        
        // up must not be null: it supplies the install directory and the log service.
        m_UninstallLog = (CustomError) up.getService(CustomError.class);
        m_UninstallLog.setLogDescription("Delete folders custom action: ");
        m_UninstallLog.log(); // Call this for generating the appropriate UI

        String progressText = "";
        up.setProgressStatusText(progressText);    

        String userInstallDir = up.substitute("$USER_INSTALL_DIR$");
        
        String manifestDir  =userInstallDir+File.separator+UNINSTALL+File.separator+LOGS;
        // Manifest copies are removed separately because the recursive delete below skips the
        // uninstall folder; a missing logs directory is silently ignored.
        deleteFilesByFileNamePattern(manifestDir, MANIFEST_FILE_PATTERN);
        
        m_UninstallLog.setLogDescription("Delete manifest from "+manifestDir+" custom action: ");
        m_UninstallLog.log(); // Call this for generating the appropriate UI

        List<String> exludeDirs = new ArrayList<String>();
        // These names are skipped at every depth of the recursive delete, not only directly under
        // the install directory.
        exludeDirs.add(UNINSTALL);
        exludeDirs.add("install_backup");
        
        File installLocation = new File(userInstallDir);
        // The root survives only if its absolute path equals m_strInstallDestination, which was
        // set from the same variable above.
        deletePath(installLocation, exludeDirs);
    }
    /**
     * Takes the manifest chosen in the repository state and marks each unselected installable that
     * matches a chosen feature or easy install. It also marks the installables it references and
     * their references, two levels deep. Example: if A references B and B references C, choosing A
     * marks A, B and C, but references from C onward are not followed. Installables already marked
     * are skipped, so their references are not expanded here.
     */
    private manifest.InstallManifest ProcessManifest()
    {
        manifest.InstallManifest iManifest = CARepositoryState.GetRepositoryState().GetInstallSelectedManifest();
        InstallerState.log.debug("InstallFromRepo::ProcessManifest():iManifest", iManifest.getManifestName() );

        for ( Installable installItem : iManifest.getInstallables() )
        {
            if ( installItem.isSelectedForInstallation() == false)
            {
                if (IsInstallableChosenForInstallation(installItem))
                {
                    installItem.setSelectedForInstallation(true);
                    
                    if (installItem.getinstallablesRef() != null )
                    {
                        for (String ref : installItem.getinstallablesRef())
                        {
                            // The looked-up installable is used directly, so every reference must
                            // name an installable in this manifest.
                            iManifest.getInstallable(ref).setSelectedForInstallation(true);
                            
                            // get sub-Installables
                            Installable installSubItem = iManifest.getInstallable(ref);
                            if (installSubItem.getinstallablesRef() != null)
                            {
                                for (String refSubItem : installSubItem.getinstallablesRef())
                                {
                                    iManifest.getInstallable(refSubItem).setSelectedForInstallation(true);
                                }
                            }
                        }
                    }
                }   
            }
        }
        return iManifest;
    }
    /**
     * Under easy install the easy installable is always chosen; otherwise an installable is chosen
     * only when a feature token maps to its name, compared ignoring case. Tokens must match
     * exactly, so FTR_APPTIER,FTR_SDK chooses CASRVR_AppTier and CA_SDK, while unknown tokens or
     * tokens with spaces around them choose nothing.
     */
    boolean IsInstallableChosenForInstallation(Installable installItem)
    {
        boolean bRet=false;
        String strChosenFeatures = m_strChosenFeature;
        // An empty feature string splits into one empty token, which falls to the default case.
        String[] strList = strChosenFeatures.split(",");
        InstallerState.log.debug("InstallFromRepo::IsInstallableChosenForInstallation():m_strChosenFeature: ", strChosenFeatures );        
        if ( IsThisAnEasyInstallInstallable(installItem) )
        {
            InstallerState.log.debug("InstallFromRepo::IsInstallableChosenForInstallation():EasyInstall", "TRUE");        
            return true;
        }
        
        for(int i=0; i<strList.length; i++)
        {
            String strFeature = strList[i];
            
            // Map each chosen feature to its installable
            switch (strFeature)
            {
                case "FTR_APPTIER":
                {
                    if (installItem.getName().compareToIgnoreCase("CASRVR_AppTier") == 0)
                        return true;
                }
                break;

                case "FTR_DATATIER":
                {
                    if (installItem.getName().compareToIgnoreCase("CASRVR_DataTier") == 0)
                        return true;
                }
                break;

                case "FTR_GATETIER":
                {
                    if (installItem.getName().compareToIgnoreCase("CASRVR_Gate") == 0)
                        return true;
                }
                break;

                case "FTR_FM":
                {
                    if (installItem.getName().compareToIgnoreCase("CACLIENT_fm") == 0)
                        return true;
                }
                break;

                case "FTR_DCUBE":
                {
                    if (installItem.getName().compareToIgnoreCase("CACLIENT_dcubemodel") == 0)
                         return true;
                }
                break;

                case "FTR_DQA":
                {
                    if (installItem.getName().compareToIgnoreCase("CACLIENT_dqa") == 0)
                        return true;
                }
                break;

                case "FTR_LCM":
                {
                    if (installItem.getName().compareToIgnoreCase("CACLIENT_lcm") == 0)
                        return true;
                }
                break;

                case "FTR_JUPYTER":
                {
                    if (installItem.getName().compareToIgnoreCase("CA_JupyterServer") == 0)
                        return true;
                }
                break;

                case "FTR_SDK":
                {
                    if (installItem.getName().compareToIgnoreCase("CA_SDK") == 0)
                    return true;
                }
                break;

                // An unknown token chooses nothing, and the loop moves on to the next token.
                default: {}
            }
        }
        return bRet;        
    }
    /**
     * Installs every part of each selected installable in manifest order and returns 0. A part
     * equal to one already installed, by Part equality, is skipped, so parts shared between
     * installables are installed once. Progress starts at 4 percent, and the other 92 percent is
     * spread over the parts by size.
     */
    int InstallParts(AbstractExternalRepository repo, manifest.InstallManifest iManifest) throws Exception
    {
        long     totalInstallSize        = iManifest.getSelectedInstallablesSize();
        float    numOfPercentAvailable   = 92;
        float    progressCountPerSizeUnit = 0;
        float    progressPercentToAddPerPart = 0;

        // With a total size of 0 the factor stays 0: parts still install, but the percentage never
        // moves.
        if (totalInstallSize >0)
            progressCountPerSizeUnit = numOfPercentAvailable/totalInstallSize;
        Set<Part> installedParts = new HashSet<Part>();
        int currentprogress = 4;
        for ( Installable installItem : iManifest.getInstallables() )
        {
            if ( installItem.isSelectedForInstallation() == true)
            {
                for (Part partItem : installItem.getParts())
                {
                    if ( installedParts.contains(partItem) )
                        continue;
                    String strLogMsg = "\nInstalling archive: " + partItem.getRepositoryPath()+"\n" ;
                    InstallerState.log.debug("Install Parts", strLogMsg);            
                    
                    if(m_InstallLog !=null)
                    {
                        m_InstallLog.setLogDescription(strLogMsg);
                        m_InstallLog.log(); // Call this for generating the appropriate UI
                    }
                    
                    try
                    {
                        String progressText = partItem.getName();
                        if (m_installProxy !=null)
                            m_installProxy.setProgressStatusText(progressText);
                        partItem.install(repo, m_strInstallDestination, installItem.getInstallpath());
                        if (m_installProxy !=null)
                        {
                            // Size shares add up until they reach one percent; then the bar moves
                            // by exactly one and the sum resets, dropping any remainder. Example:
                            // a total of 920 gives 0.1 per unit, so parts of size 5 and 7 add 0.5
                            // and then 1.2, the bar goes from 4 to 5, and the 0.2 is lost.
                            progressPercentToAddPerPart += (partItem.getSize() *progressCountPerSizeUnit);
                            if (progressPercentToAddPerPart >=1)
                            {
                                m_installProxy.setProgressPercentage(++currentprogress);
                                progressPercentToAddPerPart =0;
                            }
                        }                        
                        // A part is recorded only after it installs without error.
                        installedParts.add(partItem);
                    }
                    catch(Exception e)
                    {
                        // The stack trace goes to both the installer log and the error log before
                        // the exception is rethrown, and install turns it into a
                        // FatalInstallException.
                        StringWriter sw = new StringWriter();
                        e.printStackTrace(new PrintWriter(sw));
                        String strLog = "\nError installing file: " + partItem.getRepositoryPath() + " \nException Message: " + e.getMessage() +
                                        " \nCall Stack:\n" + sw.toString() + "\n" ;
                        if(m_InstallLog !=null)
                        {
                            m_InstallLog.appendError(strLog, 97);
                            m_InstallLog.log();
                        }
                        InstallerState.log.error("InstallFromRepo::InstallParts()", strLog);
                        throw e;
                    }
                }
            }
        }
        return 0;        
    }
    /**
     * True only when the type is exactly Easy and the installable is named CASRVR_EasyInstall,
     * ignoring case.
     */
    boolean IsThisAnEasyInstallInstallable(Installable installItem)
    {
        if ( m_strInstallType.compareTo("Easy") == 0)
        {
            if (installItem.getName().compareToIgnoreCase("CASRVR_EasyInstall") == 0)
                return true;
            else
                return false;
        }
        return false;       
    }
    /**
     * Deletes the children first, so each directory is empty by the time File.delete runs; an
     * entry whose name is in excludeList is kept along with everything under it. Each call catches
     * and logs its own exception, so a failure in one child does not stop its siblings.
     */
    public void deletePath(File pathtodelete,List<String> excludeList) {
        try {
            // listFiles returns null for a plain file or an unreadable path, so such paths go
            // straight to deletion.
            File[] listpathtodelete = pathtodelete.listFiles();
            if (listpathtodelete != null) {
              for (File f : listpathtodelete) {
                if(!excludeList.contains( f.getName())){
                    deletePath(f,excludeList);                    
                }else{                    
                    String strLog = "excluding file/folder : " + f.getName();
                    if(m_UninstallLog !=null)
                    {
                        m_UninstallLog.appendMessage(strLog);
                        m_UninstallLog.log();
                    }                    
                }
              }
            }
                        
            //do not delete configured install dir
            if( !pathtodelete.getAbsolutePath().equals(m_strInstallDestination)){
                // The install directory is matched by exact string comparison with the absolute
                // path.
                pathtodelete.delete();
                String strLog = "successfully deleted file/folder : " + pathtodelete.getName();
                if(m_UninstallLog !=null)
                {
                    m_UninstallLog.appendMessage(strLog);
                    m_UninstallLog.log();
                }
            }
        } catch (Exception e) {
            String strLog = "Error deleting file/folder : " + pathtodelete.getName() + "\n" + e.getMessage() ;
            if(m_UninstallLog !=null)
            {
                m_UninstallLog.appendError(strLog, 97);
                m_UninstallLog.log();
            }               
        }
    }
    
    @Override
    public long getEstimatedTimeToInstall(InstallerProxy ip)
    {
        // A fixed estimate that does not depend on the proxy.
        return 12000;
    }
    
    /**
     * Creates uninstall/logs under the install directory if needed and writes the manifest there,
     * named after the last path segment of the selected manifest's name. Example:
     * manifests\x_manifest.json becomes x_manifest.json once backslashes become slashes. Only
     * FileNotFoundException is caught, and it is only logged.
     */
    private void installSelectedManifest(manifest.InstallManifest iManifest){
        String manifestOutputDir = m_strInstallDestination+File.separator+UNINSTALL+File.separator+LOGS+File.separator;
        File   outDir = new File(manifestOutputDir);
        
        if(!outDir.exists()){
            outDir.mkdirs();
        }

        String manifestName = CARepositoryState.GetRepositoryState().GetInstallSelectedManifestName();
        
        manifestName =manifestName.replace( BACKSLASH, FORWARD_SLASH );
        // With no slash, lastIndexOf gives -1, so the whole name is kept.
        manifestName = manifestName.substring(manifestName.lastIndexOf(FORWARD_SLASH)+1);
        try{
            manifest.InstallManifest.prettyPrintJsonObjToFile(manifestOutputDir+manifestName, iManifest);
            String strLog = manifestName + " is written to " + manifestOutputDir;
            
            if(m_InstallLog !=null){
                m_InstallLog.appendMessage(strLog);
                m_InstallLog.log();
            }
            
        } catch (FileNotFoundException e) {
            String strMsg = String.format(InstallerState.LOCALIZED_WRITING_MANIFEST_ERROR, manifestOutputDir+manifestName);
            InstallerState.log.error("InstallFromRepo::installSelectedManifest()",strMsg + e.getMessage());
        }
    }
    /**
     * Deletes each entry in the directory whose name matches the glob; the first failure ends the
     * loop, leaving the later matches in place.
     */
    public static void deleteFilesByFileNamePattern(String userInstallDir, String fileNamePattern) {

        Path path = Paths.get(userInstallDir);
        // try-with-resources closes the directory stream even when a delete throws.
        try (DirectoryStream<Path> newDirectoryStream = Files.newDirectoryStream(path, fileNamePattern);) {
            for (Path newDirectoryStreamItem : newDirectoryStream) {
                Files.delete(newDirectoryStreamItem);                
            }
        } catch (Exception e) {
            // errors are ignored, e.g. when the directory does not exist
        }
    }
}
