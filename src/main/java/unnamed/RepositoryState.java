package unnamed;

import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallException;

import core.InstallerState;
import core.InstallerState.INSTALLABLEID;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import manifest.InstallManifest;

import repository.ExternalRepositoryException;

/**
 * RepositoryState
 * 		Used to store and manage the state of the repository.
 */
public class RepositoryState {
	String m_strLaunchDir = "";
	
	protected static final String BACKSLASH = "\\";
	protected static final String FORWARD_SLASH = "/";
	
	// List of one or more manifests depending on the install mode and silent mode setting
	private List<InstallManifest> m_listManifest = new ArrayList<InstallManifest>();
	
	// Manifest selected for install (selected base on user selection on install tree or based on silent_install_* values specified)
	private InstallManifest m_InstallSelectedManifest = null; 
	
	// Manifest name of the selected manifest
	private String m_strInstallSelectedManifestName = "";
	/**
	 * A selected manifest whose name contains "_var" marks a bundler install.
	 */
	private String IDS_VAR_ID  = "_var" ;
		
	
	/**
	 * Constructor to initialize the class members
	 * @param iap Installer access Proxy to access installer variable values
	 * @param strManifest contains the  manifest (full path or only the manifest name) specified with the bundler build command 
	 * @param strLaunchDir contains the  directory in which the installer is running (probably %temp% directory on Windows)
	 *  
	 * @throws InstallException
	 * @throws ExternalRepositoryException
	 */
	public RepositoryState( String strRepoName, String strManifest, String strLaunchDir, boolean bSilentInstall, IAProxy iap ) throws InstallException, ExternalRepositoryException {		
		
		// Add the file separator at the end of path
		m_strLaunchDir = strLaunchDir + File.separator ;

		String strRepoMsg="";
		try {
			// Initialize the repository
			if(InstallerState.repository ==null){
				// The repository is opened once per process. A non-empty message from openRepo
				// counts as failure.
				strRepoMsg = InstallerState.openRepo(iap,strRepoName);
			}
			if ( strRepoMsg.isEmpty() == false ) { throw new ExternalRepositoryException ( strRepoMsg); }
			// Populate the manifest list with either the user selected manifest or with the list of all manifests available in repository
			SetManifests(strManifest, strLaunchDir);
			
		} catch (Exception e) {			
			// The error is logged only in silent mode, but it is always rethrown, even when it is
			// an incompatible manifest rather than a repository error.
			if ( bSilentInstall == true ) { InstallerState.log.error("RepositoryState",e.getLocalizedMessage()); }
			throw new ExternalRepositoryException (e.getLocalizedMessage()) ;
		}
	}//RepositoryState
	
		
	/**
	 * Populates the manifest object (m_listManifest) either with user selected manifest or with all the manifest available in repository
	 * @param strManifest contains the  manifest (full path or only the manifest name) specified with the bundler build command 
	 * @param strInstallLaunchDir contains the directory in which the installer is running (probably %temp% directory on Windows)
	 * 
	 * @throws Exception
	 */
	private void SetManifests(String strManifest, String strInstallLaunchDir) throws Exception {
		InstallManifest badManifest = null;
		if ( strManifest.isEmpty() == true  ) {
			// User did not select a manifest to install hence all manifests from repository needs to be listed			
			for (String strManifestItem : InstallerState.repository.GetLatestManifests()) {
			    InstallerState.log.debug("set manifests",strManifestItem);
				InstallManifest iManifest = InstallManifest.decode ( InstallerState.repository.getRepositoryFileAsString( strManifestItem )  ) ;
				// A non-empty result means incompatible. Such manifests are skipped, and only the
				// last one is kept for the error message.
				String ret = InstallerState.compatibleWithManifest(iManifest);
				if (!ret.isEmpty()) {
					badManifest = iManifest;
					InstallerState.log.info("RepositoryState", ret);
				} else {
					iManifest.setManifestName( strManifestItem );				
					m_listManifest.add ( iManifest ) ;
				}
			}
			// Reverse the order of the manifest list
			Collections.reverse( m_listManifest ) ;
			// Fails only when every manifest was incompatible; an empty repository leaves the list
			// empty without error.
			if (m_listManifest.size() == 0 && badManifest != null) {
				throw new Exception(InstallerState.getIncompatibleManifestMessage(badManifest));
			}
			// One usable manifest becomes current at once. With several,
			// SetInstallSelectedManifest chooses later.
			if ( m_listManifest.size() == 1 ) { 			
				InstallerState.manifest = m_listManifest.get( 0 ) ;    
			}
		} else { 
			// An explicitly named manifest that is incompatible is fatal, unlike in listing mode.
			m_InstallSelectedManifest = InstallManifest.decode( GetLocalOrRepoManifest( strManifest ) );
			String ret = InstallerState.compatibleWithManifest(m_InstallSelectedManifest);
			if (!ret.isEmpty()) {
				throw new Exception(ret);
			} else {
				m_InstallSelectedManifest.setManifestName( strManifest );
				m_listManifest.add(m_InstallSelectedManifest);
				InstallerState.manifest = m_InstallSelectedManifest;								
			}
		}
		// The bundler flag is only ever set here, never cleared.
		if (InstallerState.manifest != null && InstallerState.manifest.getManifestName().contains(IDS_VAR_ID))
		{
			InstallerState.setBundlerInstall(true);
		}
	}	
	
	
	/**
	 * Retrieves the user selected manifest
	 * - It first checks where there is a local mainfest file or not.
	 * - If no, then it searches the manifest in the repository.
	 * @param 	strManifest	Manifest specified by the user.
	 * @return Returns the content of the manifest file
	 * @throws ExternalRepositoryException
	 * @throws IOException
	 */
	private String GetLocalOrRepoManifest( String strManifest ) throws ExternalRepositoryException, IOException {
		String strManifestFileAsString = "";
		File fManifest = null; 
	    
		//First check if full path given or only manifest name
		String strManifestFile = strManifest ;
		fManifest = new File( strManifestFile );
		
		// Lookup order is the path as given, then the name under the launch directory (which
		// already ends with a separator), then the repository.
		if ( fManifest.exists() == false){
		// check for a local manifest in the launch directory
			strManifestFile = m_strLaunchDir +  strManifest;
			fManifest = new File( strManifestFile );			
		}
		 if ( fManifest.exists() == true) {
			// MF file exist, hence read the file content
			 strManifestFileAsString = GetManifestFileAsString( strManifestFile );
		}
		else {
		    strManifestFile = InstallerState.repository.findManifest( strManifest  );
			
			if ( strManifestFile.isEmpty() == false ) {
				// Found the manifest from Repository, hence read the content of manifest file
				strManifestFileAsString = InstallerState.repository.getRepositoryFileAsString( strManifestFile );				
			}
		}
		// Records the resolved path or repository name; it is empty if the repository has no
		// match.
		m_strInstallSelectedManifestName = strManifestFile;
		return strManifestFileAsString;			
	}
	

	private String GetManifestFileAsString( String strManifest ) throws IOException {
	    String strReturnManifest = "" ;
	    try (InputStream is = new FileInputStream( strManifest )) {
	    	strReturnManifest = ConvertToString(is);
	    	
		} catch (IOException e) {
			throw new IOException(e.getLocalizedMessage());
		}
		
		return strReturnManifest ;
	}
		
	private String ConvertToString( InputStream inputStream ) {
		String text = null ;
		Scanner scanner = new Scanner(inputStream, StandardCharsets.UTF_8.name());
	    // "\\A" matches only at the start of input, so next() returns the whole file as one token.
	    // An empty file throws NoSuchElementException.
	    text = scanner.useDelimiter("\\A").next();
	    scanner.close();
		return text ;
	}
	
	public InstallManifest GetInstallSelectedManifest() {
		// Returns the global current manifest, which SetInstallSelectedManifest may have changed.
		return InstallerState.manifest ;
	}
		
	public void SetSilentInstallManifest(String strCAServerInstall, String strCAClientInstall){
		// Server "1" takes precedence over client "1". Both empty uses the server choice, and any
		// other combination leaves the selection unchanged.
		if ( strCAServerInstall.equals ( "1" ) ) {
			SetInstallSelectedManifest( 0 ) ; // Silent install for CA server
		}
		else if ( strCAClientInstall.equals ( "1" )  ) {
			SetInstallSelectedManifest( 1 ) ; // Silent install for CA client
		}
		else if ( strCAServerInstall.isEmpty() == true && strCAClientInstall.isEmpty() == true ) {
			SetInstallSelectedManifest( 0 ) ; // Triggers the default selected manifest if multiple manifests available
		}		
	}
	
	public void SetInstallSelectedManifest(int nManifestId ) {
		// A single manifest is chosen regardless of nManifestId.
		if ( m_listManifest.size() == 1 ) {
			InstallerState.setManifest(m_listManifest.get( 0 ));
		} else {
			if ( nManifestId == 0 ) { // CA Server 
				//Pick the right manifest file that needs to installed.
				for(InstallManifest iManifest : m_listManifest ) {
					if ( iManifest.DoesInstallableExist( INSTALLABLEID.APPTIER ) == true ) {						
						InstallerState.setManifest(iManifest);
						break;
					} else if( iManifest.DoesInstallableExist( INSTALLABLEID.DATATIER ) == true ) { 
						InstallerState.setManifest(iManifest);
						break;
					} else if( iManifest.DoesInstallableExist( INSTALLABLEID.GATETIER ) == true ) { 
						InstallerState.setManifest(iManifest);
						break;
					}
				}
			} else if ( nManifestId == 1  ) { // CA client
				for(InstallManifest iManifest : m_listManifest ) {					
					if( iManifest.DoesInstallableExist( INSTALLABLEID.FM ) == true ) { 
						InstallerState.setManifest(iManifest);
						break;
					} else if( iManifest.DoesInstallableExist( INSTALLABLEID.LCM ) == true ) { 
						InstallerState.setManifest(iManifest);
						break;
					} else if( iManifest.DoesInstallableExist( INSTALLABLEID.DCUBEMODEL ) == true ) { 
						InstallerState.setManifest(iManifest);
						break;
					} else if( iManifest.DoesInstallableExist( INSTALLABLEID.DQA ) == true ) { 
						InstallerState.setManifest(iManifest);
						break;
					} else if( iManifest.DoesInstallableExist( INSTALLABLEID.JUPYTER ) == true ) { 
						InstallerState.setManifest(iManifest);
						break;
					} else if( iManifest.DoesInstallableExist( INSTALLABLEID.SDK ) == true ) { 
						InstallerState.setManifest(iManifest);
						break;
					}
				}				
			}			
		}
		// If nothing matched, the earlier current manifest stays and its name is reported.
		if (InstallerState.manifest != null) {
			m_strInstallSelectedManifestName = InstallerState.manifest.getManifestName();
		}
	    InstallerState.log.debug("RepositoryState::SetInstallSelectedManifest()::m_strInstallSelectedManifestName: " , m_strInstallSelectedManifestName );		
	}
	
	// Selects the manifest which contains the installable to be installed
	public void UpdateInstallSelectedManifestForClient(INSTALLABLEID nClientInstallableId ) {
		// The first manifest in list order that contains the installable is chosen.
		if ( m_listManifest.size() != 1 ) {
			for(InstallManifest iManifest : m_listManifest ) {					
				if( iManifest.DoesInstallableExist( nClientInstallableId) == true ) { 
					InstallerState.setManifest(iManifest);
					break;
				}
			}				
		} else {
			InstallerState.setManifest(m_listManifest.get( 0 ));
		}
		if (InstallerState.manifest != null) {
			m_strInstallSelectedManifestName = InstallerState.manifest.getManifestName();
		}
	    InstallerState.log.debug("RepositoryState::UpdateInstallSelectedManifestForClient()::m_strInstallSelectedManifestName: " , m_strInstallSelectedManifestName );
	}	
	public String GetInstallSelectedManifestName() {
		return m_strInstallSelectedManifestName;
	}   
	public String GetInstallablesAsList() 
	{
		String strInstallablesAsList="";
		for(InstallManifest iManifest : m_listManifest ) 
		{
			
			if(strInstallablesAsList.isEmpty() )
			{
				strInstallablesAsList = iManifest.getInstallablesAsList();
			}
			else 
			{
				// Joined with commas, e.g. "A,B" and "C" give "A,B,C".
				strInstallablesAsList += ",";
				strInstallablesAsList += iManifest.getInstallablesAsList(); 
			}
		}
		return strInstallablesAsList;
	}
}//RepositoryState
