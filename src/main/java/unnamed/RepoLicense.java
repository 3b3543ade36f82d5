/*
 * Installs the license part of a selected product from the repository into an extraction
 * directory. The constructor picks the license subfolder name from the product name. GetLicense
 * requires InstallerState's repository and manifest, then looks for a "license" part and falls
 * back to a "ca-release" part, searching the product's installable and then the installables it
 * references. For ca-release, the installed files under license/<subfolder> are then copied up
 * into license, after the old top-level files there are deleted.
 */
package unnamed;

import core.InstallerState;

import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import manifest.Installable;
import manifest.Part;
import manifest.UnsupportedArchiveException;

import repository.ExternalRepositoryException;

/************************
 * This class is used for install of our product (CA server & Client) licenses.
 * License files needs to be installed in different location for CA server and CA client.
 * special handling is required for "CASRVR_AppTier", hence seperate class
 ***********************/
public class RepoLicense {

    /**
     * Result of GetLicense: ERR_REPO_MANIFEST when InstallerState lacks a repository or manifest,
     * ERR_INSTALLABLE when the manifest has no installable for the product, ERR_PART when neither
     * part name is found; I/O and repository failures are thrown instead.
     */
    public enum installPartError{SUCCESS, ERR_REPO_MANIFEST, ERR_INSTALLABLE, ERR_PART}

    String m_strSelectedProduct = "";
    String m_strExtractionDirectory = "";
    /**
     * Subfolder under license that holds this product's files inside a ca-release part; read only
     * by UpdateLicenseFilesLocation.
     */
    String m_strLicenseDirectory = "";

    String IDS_PARTNAME_LICENSE = "license";
    String IDS_PARTNAME_CA_RELEASE = "ca-release";
    String IDS_CASRVR_INSTALLABLE = "CASRVR_AppTier";
    String IDS_BISERVER_LICENSE_FOLDER = "BI_Server";
    String IDS_FM_PRODUCTNAME = "fm";
    String IDS_BIMODEL_LICENSE_FOLDER = "bimodel";
            
    RepoLicense(String strSelectedProduct, String strExtractionDirectory) {
        m_strSelectedProduct = strSelectedProduct;
        m_strExtractionDirectory = strExtractionDirectory;
        m_strLicenseDirectory = m_strSelectedProduct;
        
        // Substring checks in this order, so a name containing both markers gets BI_Server; e.g.
        // "CASRVR_AppTier" gives "BI_Server", any other name containing "fm" gives "bimodel", and
        // all other names are kept as they are.
        if (m_strLicenseDirectory.contains(IDS_CASRVR_INSTALLABLE)) {
            m_strLicenseDirectory = IDS_BISERVER_LICENSE_FOLDER;
        } else if (m_strLicenseDirectory.contains(IDS_FM_PRODUCTNAME)) {
            m_strLicenseDirectory = IDS_BIMODEL_LICENSE_FOLDER;
        }
    }
    
    public installPartError GetLicense() throws ExternalRepositoryException, IOException, UnsupportedArchiveException {
        installPartError iRet = installPartError.SUCCESS;
        
        if ((InstallerState.repository == null) || (InstallerState.manifest == null)) {
            return installPartError.ERR_REPO_MANIFEST;
        }
        
        iRet = GetLicensePart();

		return iRet;
    }

    private installPartError GetLicensePart() throws ExternalRepositoryException, IOException, UnsupportedArchiveException {

        boolean    bExtractCaRelease = false;
        Installable productInstallable = InstallerState.manifest.getInstallableByProductName(m_strSelectedProduct);
        
        if ( productInstallable == null ) {
            return installPartError.ERR_INSTALLABLE;
        }
        
        // ca-release is tried only when no license part exists in the installable or in any
        // installable it references.
        Part licensePart = GetLicensePartFromInstallable(productInstallable, IDS_PARTNAME_LICENSE);
        if (licensePart == null) { // Check if license is available in "ca-release"
            licensePart = GetLicensePartFromInstallable(productInstallable, IDS_PARTNAME_CA_RELEASE); // get license from ca-release
            if (licensePart != null) {
                bExtractCaRelease = true; // ca-release keeps the license files in a sub folder per product,
                                // UpdateLicenseFilesLocation() copies them up into the license folder
            }
        }                                                                                    

        if ( licensePart == null ) { return installPartError.ERR_PART; }
        
        // UpdateLicenseFilesLocation expects this to leave a license folder directly under
        // m_strExtractionDirectory.
        licensePart.install( InstallerState.repository, m_strExtractionDirectory, "" );
        if ( bExtractCaRelease == true ) { // put all license files directly under the license folder
           UpdateLicenseFilesLocation();
        }
		
        return installPartError.SUCCESS;
    }
    
    private void UpdateLicenseFilesLocation() throws IOException {
        // Example: extraction directory /tmp/x and product CASRVR_AppTier copy the entries of
        // /tmp/x/license/BI_Server into /tmp/x/license.
        String strSourcePath = m_strExtractionDirectory + File.separator + IDS_PARTNAME_LICENSE + File.separator + m_strLicenseDirectory;
        String strDestPath = m_strExtractionDirectory + File.separator + IDS_PARTNAME_LICENSE;
        copyLicenseFiles(new File(strSourcePath), new File(strDestPath));
    }
    
    private void copyLicenseFiles(File sourcePath, File destPath) throws IOException {
        // Clearing first removes top-level files left by an earlier install; subfolders, including
        // the source folder itself, are kept.
        if(destPath.exists()) {
            CleanupLicenseFiles(destPath);
        }				
        
        CopyOption[] options = new CopyOption[]{
              StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING
            }; 				
            
        // sourcePath must be an existing directory, else an IOException is thrown. Subfolders are
        // copied as empty directories, because Files.copy does not copy directory contents.
        String[] files = sourcePath.list();
        if (files == null) {
            throw new IOException("No license folder " + sourcePath);
        }
            for (String file : files) {
                File srcFile = new File(sourcePath, file);
                File destFile = new File(destPath, file);
                Files.copy(srcFile.toPath(), destFile.toPath(),options);				
            } 
    }
    
    // delete old license files before overwriting.
    private void CleanupLicenseFiles(File destPath) {
        String[] files = destPath.list();
        // Only regular files directly inside destPath are removed, and the result of delete is
        // ignored.
        for (String file : files) {                        
            File destFile = new File(destPath, file);
            if (destFile.isFile()) {
               destFile.delete(); 
            }
        }
        
    }
    
    private Part GetLicensePartFromInstallable(Installable productInstallable, String strLicensePartName){
        String[] listInstallableRefs = null;
        Part licensePart = null;
        
        listInstallableRefs = productInstallable.getinstallablesRef();
        licensePart = productInstallable.getPart( strLicensePartName );
        // Referenced installables are tried in array order and the first that has the part wins;
        // references the manifest cannot resolve are skipped, and null is returned when nothing
        // matches.
        if ( ( licensePart == null ) && ( listInstallableRefs != null ) ) {
            for( String item : listInstallableRefs ) {
                Installable installableItem = InstallerState.manifest.getInstallable( item );
                if ( installableItem != null )
                {
                    licensePart = installableItem.getPart( strLicensePartName );
                }
                if ( licensePart != null ){ break ; }
            }
        }
        return licensePart;
    }
}
