package unnamed;

import core.InstallerState;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileSystemView;

/**
 * Checks a candidate install directory in this order: characters, then the drive (Windows only),
 * then write access. The first failure is returned.
 */
public class InstallDirectoryValidator {
	private char BACKSLASH = '\\';
	private char FORWARD_SLASH = '/';
	/**
	 * In these regexes the backslash escapes '<', so a backslash itself is not rejected. The
	 * Windows set also rejects '/', while the Unix set allows it as the separator.
	 */
	private final String IDS_INVALID_CHARACTERS_WIN = ".*[/?*\\<>|\"].*";
	private final String IDS_INVALID_CHARACTERS_UNIX =  ".*[?*\\<>|\"].*";


	public   enum installDirError 
	{
		ERR_NONE,
		ERR_INVALID_CHARACTER,
		ERR_INVALID_DRIVE,
		ERR_NO_WRITE_ACCESS 
	};
	private String installDirectory = "";

	public InstallDirectoryValidator( String strInstallDirectory )
	{
		installDirectory = strInstallDirectory;

	}

	/*
	 * Validate() run series of tests against the input installDirectory
	 * string. If any of these tests fail, immediately return the error code to the calling function.
	 */
	public installDirError Validate()
	{
		InstallerState.log.enter( this );

		installDirError errCode =  installDirError.ERR_NONE;

		// check for invalid characters
		errCode = CheckInvalidCharacters( installDirectory);
		if (errCode!= installDirError.ERR_NONE)
			return errCode;

		// check for drive letter
		if( InstallerState.isWindows )
		{
			errCode = CheckForInvalidDrive(installDirectory);
			if( errCode != installDirError.ERR_NONE )
				return errCode;
		}

		// check for write access (do this last since it is more resource intensive)
		errCode = CheckForWriteAccess(installDirectory);
		if (errCode!= installDirError.ERR_NONE)
			return errCode;

		InstallerState.log.exit( this );
		return installDirError.ERR_NONE;
	}

	public installDirError CheckInvalidCharacters( String strInstallDirectory )
	{
		InstallerState.log.enter( this );
		installDirError retCode = installDirError.ERR_NONE;
		boolean bInvalidCharFound = false;
		String strInvalidChars = IDS_INVALID_CHARACTERS_WIN;

		// Set invalid characters string based on OS Type
		if ( ! InstallerState.isWindows )
			strInvalidChars = IDS_INVALID_CHARACTERS_UNIX;

		Pattern pattern = Pattern.compile( strInvalidChars );
		Matcher matcher = pattern.matcher( strInstallDirectory );
		// find() succeeds if any one character from the set appears anywhere in the path.
		bInvalidCharFound = matcher.find();

		// If invalid character found, don't let user proceed using this directory.
		if ( bInvalidCharFound )
			retCode = installDirError.ERR_INVALID_CHARACTER;

		InstallerState.log.exit( this );
		return retCode;
	}


	/*
	 * CheckForInvalidDrive() Checks to see if drive letter is correct        
	 */
	public installDirError CheckForInvalidDrive( String strInstallDirectory )
	{
		InstallerState.log.enter( this );
		installDirError retCode = installDirError.ERR_NONE;
		boolean bValidDrive = true;

		// Only the first three characters are examined. For example, "D:\apps" gives "D:\". Paths
		// shorter than three characters skip the drive check and pass.
		String strDrive = strInstallDirectory.length() >= 3 ? strInstallDirectory.substring( 0, 3 ) : strInstallDirectory;

		if( strDrive.length() == 3 )
		{
			// A leading slash or backslash is accepted without a drive lookup.
			if( strDrive.charAt( 0 ) == FORWARD_SLASH ||
					strDrive.charAt( 0 ) == BACKSLASH )
			{
				// path without a drive letter, nothing to verify
			}
			else 
			{
				// Verify drive is valid on this computer
				FileSystemView fsv = FileSystemView.getFileSystemView();       
				// The prefix must be recognised as a drive root by FileSystemView, otherwise
				// ERR_INVALID_DRIVE is returned.
				bValidDrive = fsv.isDrive( new File( strDrive ));
			}
		}
		if( bValidDrive == false )
			retCode = installDirError.ERR_INVALID_DRIVE;

		InstallerState.log.exit( this );
		return retCode;
	}

	/*
	 * CheckForWriteAccess() Lets installer know if we can write to this location:
	 * Returns ERR_NO_WRITE_ACCESS if the path (or its nearest existing parent) is not writable
	 */
	public installDirError CheckForWriteAccess( String strInstallDirectory )
	{
		InstallerState.log.enter( this );

		installDirError retCode = installDirError.ERR_NONE;
		boolean bWriteable = false;
		// Writability is tested on the nearest existing ancestor, because the target directory may
		// not exist yet.
		Path newPath = Paths.get( getExistingPath( strInstallDirectory ) );
		if( Files.isWritable( newPath ) )
			bWriteable = true;

		// if we don't have write access to  directory (or any parent directories),
		// return an error.
		if (bWriteable == false)
			retCode = installDirError.ERR_NO_WRITE_ACCESS;

		InstallerState.log.exit( this );
		return retCode;
	}

	/*
	 * getExistingPath returns the first valid path that exists from the user defined
	 * strPath.  This is done for the write access test, in case the user defined path
	 * does not exist yet.
	 */
	private String getExistingPath( String strPath )
	{
		InstallerState.log.enter( this );

		boolean bExists=false;
		String strExistingPath = strPath;
		File fPath = new File( strExistingPath );

		// either the user-defined path does, or some parent of it exists.
		// If it does not exist, find the parent that does.
		if( !fPath.exists() )
		{
			// Each pass drops the last path element, for example /opt/a/b, then /opt/a, then /opt.
			while (bExists==false)
			{
				// get the parent path string
				strExistingPath = fPath.getAbsoluteFile().getParent();
				// get a new file object for the parent
				fPath = new File( strExistingPath );
				// quit looking if this one is valid
				if( fPath.exists() )
					bExists = true;
			} 
		}

		InstallerState.log.exit( this );

		return strExistingPath;
	}

	/*
	 * SetInstallDirectory() Set the install directory string. 
	 */
	public void SetInstallDirectory( String strInstallDirectory)
	{
		installDirectory = strInstallDirectory;
	}

	/*
	 * GetInstallDirectory()
	 */
	public String GetInstallDirectory(  )
	{
		return installDirectory;
	}


}
