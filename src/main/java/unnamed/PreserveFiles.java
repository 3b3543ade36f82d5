package unnamed;

import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallException;

import core.CustomCodeActionShim;
import core.InstallerState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/*
 *  Custom code action to backup or restore the files or directories listed in a preserve list file.
 *  You need to set following Install variables:
 *  PRESERVE_LIST_FILENAME  :  This is the list file with one file or directory per line, relative to the source root.
 *                             Empty lines and lines containing "#" are skipped.
 *                             Lines containing "*" are copied with robocopy (Windows) or cp (Linux & Unix).
 *                             Lines beginning with the exclude identifier name files which are skipped during the backup.
 *  USER_INSTALL_DIR        :  This is the install directory.
 *  USER_INSTALL_BACKUP_DIR :  This is the backup directory.
 *  BACKUP_OR_RESTORE_MODE  :  "backup" copies from the install directory to the backup directory,
 *                             any other value copies from the backup directory to the install directory.
 *  EXCLUDE_IDENTIFIER      :  Prefix of the exclude lines, "exclude:" if not set.
 */
public class PreserveFiles extends CustomCodeActionShim {
	/**
	 * Static so the static copyFiles and ExcludeFile can read it. It is shared by every run in the
	 * same JVM.
	 */
	static final List<String> m_listExcludeFiles = new ArrayList<>();

    @Override
    public String getInstallStatusMessage() {
        return "Executing command...";
    }

    @Override
    public String getUninstallStatusMessage() {
        return "Executing command..";
    }

    @Override
    public void installImpl(IAProxy ip) throws InstallException {
    	// Cleared first so exclude entries from an earlier run in the same JVM don't carry over
    	// into this one.
    	m_listExcludeFiles.clear();
    	
    	String strPreserveListFile = ip.substitute("$PRESERVE_LIST_FILENAME$");
    	String strBackupDirectory = ip.substitute("$USER_INSTALL_BACKUP_DIR$");
    	String strInstallDirectory =  ip.substitute("$USER_INSTALL_DIR$"); 	
    	String strBackupOrRestoreMode =  ip.substitute("$BACKUP_OR_RESTORE_MODE$");
    	String strExcludeId = ip.substitute("$EXCLUDE_IDENTIFIER$");
    	boolean bBackup = false;
    	// An empty value falls back to the default prefix "exclude:".
    	if (strExcludeId.isEmpty()) {
    		strExcludeId = "exclude:";
    	}    	

    	String strSourceFolderRoot 		= "";        	
    	String strDestinationFolderRoot = "";
    	String strSourceFile = "";
    	String strDestinationFile = "";
    	
    	try {
            // Any mode containing "backup" selects backup. Every other value, including an empty
            // one, restores.
            if (strBackupOrRestoreMode.contains("backup")) {
            	strSourceFolderRoot = strInstallDirectory;
            	strDestinationFolderRoot = strBackupDirectory;
            	bBackup = true;
            }
            else
            {
            	strSourceFolderRoot = strBackupDirectory;
            	strDestinationFolderRoot = strInstallDirectory;
            }
            
            // The trailing separator lets list lines be appended directly, e.g. "/opt/app" + "/" +
            // "conf/a.xml".
            strSourceFolderRoot = strSourceFolderRoot + File.separator;
            strDestinationFolderRoot = strDestinationFolderRoot + File.separator;

            List<String> listFilebyLine = ReadFileIntoList(strPreserveListFile);
            for (String line : listFilebyLine)
            {
            	// The order of checks matters. A line containing "#" is never copied, and a
            	// wildcard line is copied even if it also contains the exclude prefix.
            	if( line.isEmpty() || line.contains( "#" ) ){ continue ; }
            	
            	if(line.contains("*")) {
            		UseCopyCommand(strSourceFolderRoot, strDestinationFolderRoot, line);
            		continue;
            	}
            	
            	// Exclude entries are recorded only during backup; in restore mode these lines are
            	// just skipped. An entry affects only the lines read after it, because copying
            	// happens as the loop goes.
            	if( line.contains( strExcludeId ) ){ 
            		if( bBackup ){
                		// Forward slashes because ExcludeFile compares against paths with
                		// backslashes turned into "/".
                		line = line.replace ("\\", "/");

                		// The prefix length is cut from the start, e.g. "exclude:logs/a.log" gives
                		// "logs/a.log".
                		m_listExcludeFiles.add(line.substring(strExcludeId.length()));
            		}
            		continue ;
            	}
            	
            	if (line.contains("\\")) {
            		line = line.replace ("\\", "/");	
            	}

            	strSourceFile = strSourceFolderRoot + line;
            	strDestinationFile = strDestinationFolderRoot + line;
            	
            	File source = new File(strSourceFile);
            	File destination = new File(strDestinationFile);
            	copyFiles(source,destination);
            }
    	}
        catch (Exception e)
        {
    		// Any failure, including a missing list file, aborts the install. The logged paths are
    		// those of the last plain line reached, empty if none.
    		InstallerState.log.error("PreserveFiles::installImpl,SourceFile:"+strSourceFile+",DestFile:" + strDestinationFile , e.getMessage()) ;
    		throw new FatalInstallException(e.getLocalizedMessage());
    	}
    }
    
   /**
    * Every line is trimmed, so surrounding whitespace never affects the empty, "#", "*" or exclude
    * checks.
    */
   private List<String>  ReadFileIntoList(String strPreserveListFile) throws  IOException   {

        String line;
        List<String> listFileByLine = new ArrayList<String>();
        
        listFileByLine.clear();
        
        // A missing list file throws here. FileReader decodes with the platform default charset.
        try (BufferedReader BRPreserveFile = new BufferedReader (new FileReader (strPreserveListFile))) {
        	line = BRPreserveFile.readLine();
            while (line != null) {
            	listFileByLine.add(line.trim());
            	line = BRPreserveFile.readLine();
            }
        }
        
        return listFileByLine;
    }
    	
   /*Function which copies the source file or directory to the destination*/
	public static void copyFiles(File source, File destination) throws IOException
	{
		// Directories are copied recursively, creating each destination directory on demand.
		if(source.isDirectory()) {
			if(!destination.exists())
			{
				   destination.mkdirs();
			} 

			String[] files = source.list();
			for (String file : files) {
				 File srcFile = new File(source, file);
				 File destFile = new File(destination, file);
				 copyFiles(srcFile, destFile);
			} 
		} else {
			// Anything that is neither a directory nor a regular file, including a missing path,
			// is skipped without error.
			if(!source.isFile()){
			
				//Source doesn't exist.
				return;
			}
			// Exclusion applies to files only, so a directory matching an entry is still created
			// and only its matching files are left out.
			if(ExcludeFile(source)){ return; }
			
			if(!destination.getParentFile().exists()){
				//Dest directory doesn't exist. create the dir.
				destination.getParentFile().mkdirs();
			}
			
			// Overwrites existing destination files and keeps attributes such as the modification
			// time.
			CopyOption[] options = new CopyOption[]{
			      StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING
			    }; 

			try
			{
				Files.copy(source.toPath(), destination.toPath(),options);				
			}
			catch(IOException e)
			{
				InstallerState.log.error("PreserveFiles::copyFiles,SourceFile:"+source.toString()+",DestFile:" + destination.toString() , e.getMessage()) ;
				// Only the message is carried over; the original exception is not attached as the
				// cause.
				throw new IOException(e.getLocalizedMessage());
			}
		} 
	}


    /*
     *  Check if this file or directory needs to be include or exclude based on the user input.
     */
    private static boolean ExcludeFile(File file)
    {
    	boolean bRet = false;
    	if(m_listExcludeFiles.isEmpty() == false)
    	{
    		// Substring match on the whole path, e.g. entry "logs/" excludes
    		// "/opt/app/logs/a.txt". The first match wins.
    		String strCurrentFile = file.toString();
    		String strExcludeFile = "";
    		String strUpdatedFile = strCurrentFile.replace ("\\", "/");
    		for(String strOneFile : m_listExcludeFiles)
    		{
    			strExcludeFile = strOneFile;
    			if(strUpdatedFile.contains(strExcludeFile))
    			{
    				bRet = true;
    				break;
    			}
    		}
    	}
    	return bRet;
    }
        
    @Override
    protected void uninstallImpl(IAProxy iap) throws InstallException {
    	
    }

    private boolean isWindowsPlatform() {
    	boolean isWindowsPlatform;
    	String os = System.getProperty("os.name");

    	// Case-insensitive match of "win" anywhere in the OS name.
    	if (os.toLowerCase().indexOf("win") != -1) {
    		isWindowsPlatform = true;
    	} else {
    		isWindowsPlatform = false;
    	}
    	return isWindowsPlatform;
	}

    public void UseCopyCommand(String strSourceFolderRoot, String strDestinationFolderRoot,
                String line) throws IOException {

            String strCPCommand = "cp ";
            String strLine = line.replace("\\", "/");
            strSourceFolderRoot = strSourceFolderRoot.replace("\\", "/");
            strDestinationFolderRoot = strDestinationFolderRoot.replace("\\", "/");

                //Add line to source + line
                String strSubFolder = "";
                String strWildCard = strLine;
                if (strLine.contains("/")) {
                    strSubFolder = strLine.substring(0, strLine.lastIndexOf("/"));
                    strWildCard = strLine.substring(strLine.lastIndexOf("/") + 1);
                }
                String strSourceFile = strSourceFolderRoot + strSubFolder;
                String strDestFile = strDestinationFolderRoot + strSubFolder;

                // Create Directory If Not exist
                File destFolder = new File(strDestFile);
                // Created beforehand so the target folder exists when cp receives several matching
                // files.
                if (!destFolder.exists()) {
                    destFolder.mkdirs();
                }

            if (isWindowsPlatform() == true) {
                // robocopy takes the source folder, destination folder and file pattern, each as
                // one argument; strCPCommand is built only for the messages.
                strCPCommand = "robocopy " + strSourceFile + " " + strDestFile + " " + strWildCard;
                try {
                    // robocopy is waited for; exit codes of 8 and over mean that a copy failed.
                    if (Runtime.getRuntime().exec(new String[] { "robocopy", strSourceFile, strDestFile, strWildCard }).waitFor() >= 8) {
                        throw new IOException("failed: " + strCPCommand);
                    }
                    System.out.println(strCPCommand);
                } catch (IOException e) {
                    InstallerState.log.error("PreserveFiles::UseCopyCommand:" + strCPCommand, e.getMessage());
                    throw new IOException(e.getLocalizedMessage());
                } catch (InterruptedException e) {
                    InstallerState.log.error("PreserveFiles::UseCopyCommand:" + strCPCommand, e.getMessage());
                    throw new IOException(e.getLocalizedMessage());
                }
            } else { // Linux & Unix

                // strCPCommand is built only for the log messages; the arguments passed to bash
                // are what actually runs.
                strSourceFile = strSourceFile + File.separator + strWildCard;
                strCPCommand = strCPCommand + strSourceFile + " " + strDestFile;
                try {
                    // Paths are passed as shell arguments and quoted, so only the file pattern is
                    // expanded as a wildcard, and nothing is run as a command
                    ProcessBuilder builder = new ProcessBuilder(
                            "bash", "-c", "cp \"$1\"/$2 \"$3\"", "bash", strSourceFolderRoot + strSubFolder, strWildCard, strDestFile);
                    Process proc = builder.start();
                    // Blocks until cp ends. Its exit code is not inspected, so a pattern with no
                    // matches does not fail the install.
                    proc.waitFor();
                } catch (IOException e) {
                    InstallerState.log.error("PreserveFiles::UseCopyCommand:bash -c " + strCPCommand, e.getMessage());
                    throw new IOException(e.getLocalizedMessage());
                } catch (InterruptedException e) {
                    InstallerState.log.error("PreserveFiles::UseCopyCommand:bash -c " + strCPCommand, e.getMessage());
                    throw new IOException(e.getLocalizedMessage());
                }
            }
    }
}
