package repository;

import core.InstallerState;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Implement a repository as a local directory
 *
 */
public class ExternalRepositoryFile extends AbstractExternalRepository {
     /**
      * This is evaluated once at class load and decides the drive-letter handling in
      * getFileFromURL.
      */
     private static boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("win");

     ExternalRepositoryFile() {
    	 super();
     }

     ExternalRepositoryFile(URL repositoryBaseURL) throws ExternalRepositoryException {
    	 super(repositoryBaseURL);
     }

     @Override
     protected boolean isSupported(URL url) {
           return url.getProtocol().equals("file");
     }

     @Override
     protected URL validateURL(URL url) throws ExternalRepositoryException  {
           url = makeURLADirectory(url);
           // The base must already exist and be a directory, because nothing creates it.
           if (!new File (getLocalFileFromURL(url)).exists()) throw new ExternalRepositoryException (url.toString() + " " + InstallerState.LOCALIZED_EXTERNALREPOSITORYFILE_NOTEXISTS);
           if (!new File (getLocalFileFromURL(url)).isDirectory()) throw new ExternalRepositoryException (url.toString() + " " + InstallerState.LOCALIZED_EXTERNALREPOSITORYFILE_INVALIDDIR);

           return url;
     }

    /**
     * return list of the contents of a directory under the base repository directory
     *
     * @param folder
     * @return
     * @throws ExternalRepositoryException 
     */
    @Override
    public List<String> listDirImpl(String folder) throws ExternalRepositoryException {
    	List<String> items = new ArrayList<> ();
      File dir = new File (getLocalFileFromURL(baseURL), localizeRepositoryPath(folder));
         // A missing folder yields an empty list rather than an error.
         if (dir.isDirectory()) {
              for (File file: dir.listFiles()) {
                  // make consistent on windows
         	 String item = normalizeRepositoryPath (file.toString());
         	 if (file.isDirectory()) item += FORWARD_SLASH;
         	 items.add (item);
              }
         }
         return items;
    }
    /**
     * Load a local repository file
     *
     * @param repositoryFile file in repository
     * @return
     * @throws ExternalRepositoryException 
     */

    @Override
    public InputStream getRepositoryFileAsStreamImpl(String repositoryFile) throws ExternalRepositoryException {
              try {
        		  return new FileInputStream (new File (getLocalFileFromURL(baseURL), localizeRepositoryPath(repositoryFile)));
        	  	} catch (IOException e)	{
        	  		throw new ExternalRepositoryException(e.getMessage());
       	  	}
    }

    /**
     * return file substituting windows file separators
     *
     * @param url
     * @return
     */
    protected String getLocalFileFromURL (URL url) {
        // convert forward slashes to the local file separator
    	String result = getFileFromURL(url).replace(FORWARD_SLASH, File.separator);
        return result;
     }

    @Override
    protected String getFileFromURL (URL url) {
        String result = url.getFile();
        // A first colon at index 2 marks a drive path, so "/C:/repo/" becomes "C:/repo/".
        if (isWindows && result.indexOf(':') == 2) result = result.substring(1);
          return result;
    }


    /**
     * return repository-relative path converted to use OS local file separators
     * assumes input uses FORWARD_SLASH
     *
     * @param path
     * @return
     */
    protected String localizeRepositoryPath(String path) {
    	return normalizeRepositoryPath(path).replace(FORWARD_SLASH, File.separator);
    }

	@Override
	public long getRepositoryFileSize(String repositoryFile) {
		long rc = -1;
		File f = new File (getLocalFileFromURL(baseURL), localizeRepositoryPath(repositoryFile));
		// A missing file reports -1.
		if (f.exists()) rc = f.length();
		return rc;
	}	
 }
