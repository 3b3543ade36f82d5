/*
 * Builds the RepositoryState for the install from the repository location, manifest and launch
 * directory, and keeps it in a static field that other code reads through GetRepositoryState.
 * installImpl works out the silent-mode flag and install options, registers $REPO$ for replay when
 * needed, and records any repository error in $CAREPOSTATE_EXCEPTION$. In silent mode a repository
 * error ends the install. On success, the server and tools options are passed to the state as the
 * silent manifest.
 */
package unnamed;

import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.ReplayVariableService;

import core.CustomCodeActionShim;
import core.InstallerState;

import java.io.File;

import repository.ExternalRepositoryException;

/**
 * This class is a custom code action that can be invoked by install builder.
 */
public class CARepositoryState extends CustomCodeActionShim
{ 
	protected static final String IDS_REPO = "repo";
	protected static final String IDS_REPO_ZIP = "repo.zip";
	/**
	 * Shared by all instances; it stays null until installImpl or InitializeRepoObject builds a
	 * state, and a failed construction leaves the previous value in place.
	 */
	private static RepositoryState m_RepositoryState = null;
	
	
	@Override
	public void installImpl(IAProxy ip) throws InstallException 
	{
		
		 if (ip != null)
		 {	
			 CustomError ceInstallLog = (CustomError) ip.getService(CustomError.class); 
			 
			 boolean bSilentInstall = false;
			 String strCAServerInstall = ip.substitute("$BISRVR_CA_INSTALL$");
			 String strCAClientInstall = ip.substitute("$BISRVR_CA_TOOLS_INSTALL$");
			 String strSilentInstall = ip.substitute("$INSTALLER_UI$");
			 if( strSilentInstall.contains("SILENT"))
				{ 
					bSilentInstall = true;
				}	
			 
			
			 ip.setVariable("$CAREPOSTATE_EXCEPTION$", "");
			 RegisterREPOVariable(ip);

			 InstallerState.log.debug("CARepositoryState", "BISRVR_CA_INSTALL: " + strCAServerInstall);
			 InstallerState.log.debug("CARepositoryState", "BISRVR_CA_TOOLS_INSTALL: " + strCAClientInstall);
			 InstallerState.log.debug("CARepositoryState", "INSTALLER_UI: " + strSilentInstall);
			 try 
			 {
				SetRepositoryState(new RepositoryState(GetRepoName(ip),ip.substitute("$MANIFEST$"), ip.substitute("$INSTALLER_LAUNCH_DIR$"), bSilentInstall,  ip));
			} 
			 catch (ExternalRepositoryException e) 
			{
				ip.setVariable("$CAREPOSTATE_EXCEPTION$", e.getLocalizedMessage()); 
				// Outside silent mode the error is only recorded in the variable and the install
				// continues.
				if( bSilentInstall ) 
				{
					throw new FatalInstallException(e.getLocalizedMessage());
				}
			}
			  
			 // Reaching here in silent mode means construction succeeded, since a failure has
			 // already thrown, so m_RepositoryState has just been set.
			 if( bSilentInstall )
			 {	 
				 m_RepositoryState.SetSilentInstallManifest(strCAServerInstall, strCAClientInstall);
			 }
		  
		 }
		
	}
	
	 private void RegisterREPOVariable(IAProxy ip )
	 {
		 String strRepoPath = ip.substitute("$REPOPATH$");
		 String strRepoFile = ip.substitute("$REPOFILE$");
		 String strRepo = ip.substitute("$REPO$");
		 // $REPO$ is registered for replay only when both $REPOPATH$ and $REPOFILE$ resolve to
		 // non-empty values.
		 if (!strRepoPath.isEmpty() && !strRepoFile.isEmpty() )
		 {
			 ReplayVariableService replay = (ReplayVariableService)ip.getService(ReplayVariableService.class);
			 replay.register("$REPO$", strRepo);
		 }
	 }
	
	public void  InitializeRepoObject (String strRepoName, String strManifest, String strLaunchDir, IAProxy iap) throws InstallException,  ExternalRepositoryException
    {
		SetRepositoryState(new RepositoryState(strRepoName, strManifest, strLaunchDir, false, iap));
     }

	
	 private String GetRepoName(IAProxy ip )
	 
	 { 
		 String strRepoName = ip.substitute("$REPO$");
		 // Without an explicit $REPO$, a repo folder beside the launcher is preferred, else
		 // repo.zip there. For example, a launch dir /opt/inst with no /opt/inst/repo gives
		 // /opt/inst/repo.zip, whether or not that file exists.
		 if (strRepoName.isEmpty())
		 { 
			 strRepoName = ip.substitute("$INSTALLER_LAUNCH_DIR$") + File.separator + IDS_REPO;
			 File dirRepoSource = new File (strRepoName);
			 if(!dirRepoSource.exists())
			 {
				 strRepoName = ip.substitute("$INSTALLER_LAUNCH_DIR$") + File.separator + IDS_REPO_ZIP;
			 }
		 }
		 
		return strRepoName;
	 }
   
	
	
	@Override
	public String getInstallStatusMessage() {
		return "Executing command..." ;
	}

	@Override
	public String getUninstallStatusMessage() {
		return "Executing command.." ;
	}

	@Override
	public void uninstallImpl(IAProxy up) throws InstallException {
		
		
	}
	 public static RepositoryState GetRepositoryState()
     {
         return m_RepositoryState;
     }

     public static  void SetRepositoryState(RepositoryState repositoryState)
     {
         m_RepositoryState = repositoryState;
     }
	

	
}
