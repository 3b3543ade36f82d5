package repository;

import core.InstallerState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Common interface to various flavors of repositories,
 * including local files, HTTP, and zip files.
 *
 */
public abstract class AbstractExternalRepository {

	/** Common extension for JSON resource files */
	protected static final String EXT_JSON = ".json";
	/** constant representing Windows file separator */
	protected static final String BACKSLASH = "\\";
	/** constant representing URL or Unix file separator */
	protected static final String FORWARD_SLASH = "/";


	private final String IDS_CLIENT_MANIFEST = "caclient";
	private final String IDS_SERVER_MANIFEST = "server";
	private final String IDS_SRV_MANIFEST = "casrv";



	private final String IDS_WINDOWS = "win";
	private final String IDS_LINUXI386 = "linuxi386";
	private final String IDS_LINUXPPC = "linuxppc";
	private final String IDS_LINUXPLE = "linuxple";
	private final String IDS_LINUXZ = "zlinux";
	private final String IDS_AIX = "aix";
	/** splits a manifest path where a run of digits starts or ends */
	private static final String DIGIT_RUN_EDGE = "(?<=\\d)(?=\\D)|(?<=\\D)(?=\\d)";
	/** constant representing repository manifests directory */
	public static final String MANIFESTS_DIR = "manifest/";
	/** base URL for a repository */
	protected URL baseURL;
	/** string representation of base URL for a repository */
	protected String baseURLFile;
	/** list of all manifests in the repository */
	protected final List<String> manifestPaths = new ArrayList<>();
	/** list of the latest manifests in the repository of each type */
	protected final List<String> listLatestManifest = new ArrayList<>();
	/** Current operating system and hardware architecture */
	protected String strCurrentPlaform = "";
	
	// Cached directory listing and manifests list
	private Map<String, List<String>> listDirCache = new HashMap<>();
	/**
	 * Key is the lower-cased second path element; value lists only manifests whose file name
	 * matches the current platform.
	 */
	private Map<String, List<String>> mapManifest = new HashMap<>();

	/**
	 * constructor, called by createRepository factory
	 *
	 */
	protected AbstractExternalRepository() {
	}


	/**
	   * constructor that opens the repository at the given URL
	   *
	 */
	protected AbstractExternalRepository(URL url) throws ExternalRepositoryException {
		open (url);
	}

	/**
	 * open the repository
	 *
	 * @param url
	 * @throws ExternalRepositoryException
	 */
	protected void open (URL url) throws ExternalRepositoryException {
		// The open sequence is order-dependent. The platform must be set before
		// validateRepository, because UpdateManifestMap filters by it. baseURL and baseURLFile
		// must be set before the spider, because listDirImpl and normalizeRepositoryPath read
		// them. SetLatestManifests must run after the spider has filled mapManifest.
		InstallerState.log.debug(getClass().getName() + " open", url.toString());
		if (!isSupported(url)) throw new ExternalRepositoryUnsupportedException(url.toString());
		SetCurrentPlatform();
		baseURL = validateURL(url);
		baseURLFile = getFileFromURL(baseURL);
		validateRepository();
		SetLatestManifests();
	}


	private void SetLatestManifests() {

		// Each list holds at least one entry, because UpdateManifestMap creates a list only when
		// adding a file, so get(size-1) cannot underflow.
		for (Map.Entry<String, List<String>> entry : mapManifest.entrySet()) {
			List<String> listManifest = entry.getValue();
			// A sort in place that compares runs of digits by value, so ".../9.0/..." comes before
			// ".../10.0/...", and the last element is taken as latest.
			Collections.sort(listManifest, AbstractExternalRepository::CompareManifestNames);
			listLatestManifest.add(listManifest.get(listManifest.size()-1));

		}
	}


	private static int CompareManifestNames(String a, String b) {
		String[] aParts = a.split(DIGIT_RUN_EDGE);
		String[] bParts = b.split(DIGIT_RUN_EDGE);
		for (int i = 0; i < Math.min(aParts.length, bParts.length); i++) {
			int rc = Character.isDigit(aParts[i].charAt(0)) && Character.isDigit(bParts[i].charAt(0))
					? new BigInteger(aParts[i]).compareTo(new BigInteger(bParts[i])) : aParts[i].compareTo(bParts[i]);
			if (rc != 0) return rc;
		}
		return aParts.length - bParts.length;
	}


	/**
	   * Return latest manifests of each type in the repository
	   *
	 */
    public List<String> GetLatestManifests() {
		return listLatestManifest;
	}


    /**
     * Connects to repositories of appropriate types
     * This is a repository factory
     *
     * @param urls
     * @return
     * @throws ExternalRepositoryException
     */
    public static AbstractExternalRepository factory(URL... urls) throws ExternalRepositoryException {
        InstallerState.log.debug("Repository factory.", Arrays.toString(urls));

        // With no URLs this is an error, one URL gives a single repository, and several give a
        // group.
        switch (urls.length) {
            case 0:
                  throw new ExternalRepositoryException(InstallerState.LOCALIZED_REPOSITORY_REPOURL);
            case 1:
                  return createRepository(urls[0]);
            default:
                  return new ExternalRepositoryGroup(urls);
            }
      }

    /**
	 * Connects to one or multiple repositories of appropriate types
     * This is a repository factory, taking a single string representing the URL(s) of the repository
	 *
	 * @param specification comma delimited url(s) of the repository
	 * @return
	 * @throws ExternalRepositoryException
	 */
	public static AbstractExternalRepository factory(String specification) throws ExternalRepositoryException {
		InstallerState.log.debug("Repository factory (string)", specification);

		String [] parts = specification.split(",");
		URL[] urls = new URL[parts.length];
		try {
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].indexOf("://")!=-1) {
					urls[i] = new URL(parts[i]);
				} else {
					urls[i] = new File(parts[i]).toURL();
				}
			}
			return factory(urls);
		} catch (MalformedURLException e) {
			InstallerState.log.error("factory", "Invalid repository specification " + specification);
			throw new ExternalRepositoryException(InstallerState.LOCALIZED_REPOSITORY_INVALIDREPOSPEC + e.getMessage());
		}

	}

    /**
     * Connects to repositories of appropriate types
     *
     * @param url
     * @return
     * @throws ExternalRepositoryException
     */
    protected static AbstractExternalRepository createRepository(URL url) throws ExternalRepositoryException {
            InstallerState.log.debug("Create repository ", url.toString());

            // Order matters, because the first class whose isSupported accepts the URL wins.
            // newInstance needs an accessible no-argument constructor.
            Class<?>[] repositoryClasses = { 	ExternalRepositoryNexus3.class,
	        		ExternalRepositoryHTTP.class,
            			ExternalRepositoryZipFile.class,
            			ExternalRepositoryFile.class
            		};

            for (Class<?> c : repositoryClasses) {
                      try {
                    	  AbstractExternalRepository repo = (AbstractExternalRepository) c.newInstance();
                                if (!repo.isSupported(url)) continue;

                                repo.open(url);
                                InstallerState.log.debug("Create repository", "Repository type " + repo.getClass().getName());
                                return repo;
                      } catch (Exception e) {
                         InstallerState.log.debug ("Create repository", e.getLocalizedMessage() + ".", "Verify that this is a valid repository." );
                         throw  new ExternalRepositoryException (e.getLocalizedMessage());
                      }
              }

          throw new ExternalRepositoryUnsupportedException(url.toString());
      }

    /**
     * Spider the repository, looking for valid manifest files
     *
     * @throws ExternalRepositoryException
     */
    protected void validateRepository() throws ExternalRepositoryException {
        List<String> listManifestType = listDir(MANIFESTS_DIR);
        for (String manifestType : listManifestType) {
            if (manifestType.endsWith("/")) {
                List<String> listVersion = listVersionDir(manifestType);
                for (String manifestVersion : listVersion) {
                    if (manifestVersion.endsWith("/")) {
                        // Add all manifests to list.
                        for (String manifestFile : listDir(manifestVersion)) {
                            if (manifestFile.endsWith(EXT_JSON)) {
                                InstallerState.log.debug("found manifest in repository", manifestFile);
                                manifestPaths.add(manifestFile);
                                UpdateManifestMap(manifestFile);
                            }
                        }
                    }
                }
            }
        }

        // manifestPaths counts manifests for every platform, so this check passes even when
        // mapManifest ends up empty.
        if (manifestPaths.isEmpty()) {
          InstallerState.log.debug("Validate Repository ", "No manifests in repository.",
                                         "You must use a repository with at least one manifest.");
          throw new ExternalRepositoryException(InstallerState.LOCALIZED_REPOSITORY_NOMANIFEST);
        }
    }

    /**
     * Return versions for a manifest type
     *
     * @param manifestType
     * @return
     * @throws ExternalRepositoryException
     */
    protected List<String> listVersionDir(String manifestType) throws ExternalRepositoryException {
		// This sorts the cached listDir list in place, newest version first as CompareManifestNames
		// orders them, so later listDir calls for this folder see it in that order.
		List<String> versionItems = listDir(manifestType);
                        Collections.sort(versionItems, Collections.reverseOrder(AbstractExternalRepository::CompareManifestNames));
                        List<String> items= new ArrayList<>();
                        int i=0;
                        for (String version : versionItems) {
                        	// Only the first two entries of the reverse-sorted listing are kept,
                        	// so older version directories are never scanned.
                        	if (i++ >= 2) break;
                                items.add(version);
                    }
		return items;
	}


	private void UpdateManifestMap(String manifestFile) {
		// eg: manifest/relman-version/caclient-windows-version-buildNumber.json
		// the second path element is used as the key
		String[] strFolders = manifestFile.split("/");

		// For "manifest/a-1/x.json" the key is "a-1".
		String strkey = strFolders[1].toLowerCase();

		// Add to map only if the manifest is for the current platform
		if (IsCurrentPlatformManifest(manifestFile) )	{
			List<String> listManifest = new ArrayList<>();
			if (mapManifest.get(strkey) != null) {
				listManifest = mapManifest.get(strkey);
			} 

			listManifest.add(manifestFile);

			mapManifest.put(strkey, listManifest);
		}
	}	



	private boolean IsCurrentPlatformManifest(String strManifest) {

		File file = new File(strManifest);
		String strManifestFileName = file.getName().toLowerCase();

		// When no platform was detected, the string is empty, contains("") is true, and every
		// manifest matches.
		if (strManifestFileName.contains(GetCurrentPlatform())) {
			return true;
		}

		return false;
	}


	/**
     * return list of valid manifests in the repository
     *
     * @return
     */
    public List<String> getManifestPaths() {
        return manifestPaths;
    }

    /**
     * search for the manifest with the given name, including any manifests with name as suffix, returning the last match or null
     *
     * @param strManifestName
     * @return
     * @throws ExternalRepositoryException
     */
    public String findManifest(String strManifestName) throws ExternalRepositoryException {
    	InstallerState.log.debug("find manifest", strManifestName);
        strManifestName = strManifestName.replace(BACKSLASH, FORWARD_SLASH);

        String rc = null;
        // Matching is by suffix, and the last matching path in list order wins. A group gives
        // its members' paths through getManifestPaths.
        for (String strManifest : getManifestPaths()) {
            if (strManifest.endsWith (strManifestName)) {
                rc = strManifest;
            }
        }
        
        // Falls back to manifests outside the two scanned versions, or to names given without a
        // path.
        if (rc == null) {
        	rc = locateManifest(strManifestName);
        }

        if (rc!=null) InstallerState.log.debug("found manifest", rc);
        else InstallerState.log.debug("unable to locate manifest ", strManifestName);

        return rc;
    }

    /**
     * return contents of repository file as string
     *
     * @param repositoryFile
     * @return
     * @throws ExternalRepositoryException
     */
    public String getRepositoryFileAsString(String repositoryFile) throws ExternalRepositoryException {
            InputStream is = getRepositoryFileAsStream(repositoryFile);
            String text = null;
            try (Scanner scanner = new Scanner (is, StandardCharsets.UTF_8.name())) {
                // "\\A" matches only at input start, so next() returns the whole stream. An empty
                // stream makes next() throw, which is rethrown as ExternalRepositoryException.
                text = scanner.useDelimiter("\\A").next();        		
        	} catch (Exception e) {
        		throw new ExternalRepositoryException(e.getMessage());
        	}
            return text;
    }

    /**
     * make local copy of repository file with specified path
     *
     * @param repositoryFile
     */
    public boolean getRepositoryFile(String repositoryFile, File localFile, boolean overwrite) throws ExternalRepositoryException {
                boolean rc = false;
                try (InputStream is = getRepositoryFileAsStream(repositoryFile)) {

                    if (!localFile.getParentFile().exists()) localFile.getParentFile().mkdirs();
                    // Without overwrite, an existing target makes Files.copy throw, and that is
                    // reported as a write failure. A zero-byte copy returns false.
                    if (overwrite) rc = Files.copy(is, localFile.toPath(), StandardCopyOption.REPLACE_EXISTING) !=0;
                    else rc = Files.copy(is, localFile.toPath()) !=0;

                    return rc;
                } catch (IOException e) {
                        InstallerState.log.error("Get Repository File", "Cannot write to file " + repositoryFile, "Verify that the target directory is writable and the disk is not full.");
                        throw new ExternalRepositoryException(InstallerState.LOCALIZED_REPOSITORY_WRITEFILE + repositoryFile);
                }
    }


    /**
     * Normalize path, converting backslashes to forward slashes,
     * and removing leading repository path.
     *
     * @param path   as contained in repository listing
     * @return repository path, relative to manifests, etc, using forward slashes
     */
    public String normalizeRepositoryPath (String path) {
        String result = path.replace(BACKSLASH, FORWARD_SLASH);
        // This strips either the full base URL or its file part, then one leading slash. For
        // example, with base file "/repo/", the path "/repo/manifest/a.json" becomes
        // "manifest/a.json".
        if (result.startsWith(baseURL.toString())) {
             result = result.substring(baseURL.toString().length());
        }
        else if (result.startsWith(baseURLFile)) {
                  result = result.substring(baseURLFile.length());
          }
        if (result.startsWith(FORWARD_SLASH)) result = result.substring(1);

        return result;
    }

    /**
	 * Get file from URL, stripping off the protocol, server name and port
	 *
	 * @param url
	 * @return
	 */
    protected String getFileFromURL (URL url) {
      return url.getFile();
    }

    
    /**
     * get URL of repository
     *
     * @return
     */

    public URL getUrl() {
      return baseURL;
    }

    /**
     * Append a forward slash to URL if needed, so it can be used as a base URL for other paths
     *
     * @param url
     * @return
     * @throws ExternalRepositoryException
     */
    protected URL makeURLADirectory (URL url) throws ExternalRepositoryException {
       // The trailing slash keeps the last segment when relative paths are resolved against this
       // URL. For example, "file:/repo" becomes "file:/repo/".
       if (!url.toString().endsWith(FORWARD_SLASH)) {
           try {
        	   return new URL (url.toString() + FORWARD_SLASH);
           } catch (MalformedURLException e) {
        	   throw new ExternalRepositoryException(e.getLocalizedMessage());
          }
       }
       else return url;
    }


	/**
	 * List the contents of the specified folder or subfolder in the repository
	 * Cache results so we don't retrieve them more than once
	 *
	 * @param folder
	 * @return
	 * @throws ExternalRepositoryException
	 */
	public List<String> listDir(String folder) throws ExternalRepositoryException {
		// The cache is keyed by the exact string, so "manifest" and "manifest/" are cached
		// separately. Callers receive the cached list itself.
		if (!listDirCache.containsKey(folder)) {
			listDirCache.put(folder, listDirImpl(folder));
		}
		return listDirCache.get(folder);
	}



	  abstract protected boolean isSupported (URL url);
	  abstract protected URL validateURL (URL url) throws ExternalRepositoryException;
	  public abstract List<String> listDirImpl(String folder) throws ExternalRepositoryException;

	  /**
	   * List the contents of a folder with file information; not supported by default
	   *
	   * @param folder
	   * @return
	   * @throws ExternalRepositoryException
	   */
	  public Map<String,FileInfo> listDirWithFileInfo(String folder) throws ExternalRepositoryException {
		  // With this default, artifactExists always returns false, so locateManifest finds
		  // nothing for repositories that do not override it.
		  return null;
	  }
      public abstract long getRepositoryFileSize(String repositoryfile);
                
      /**
       * Open input stream for a repository file
       *
       * @param repositoryFile
       * @return
       * @throws ExternalRepositoryException
       */
      public RepositoryInputStream getRepositoryFileAsStream(String repositoryFile) throws ExternalRepositoryException {
    	  InputStream source;
    	  
    	  // Directory paths, ending in "/", are never cached.
    	  if (InstallerState.cacheDir!=null && !repositoryFile.endsWith(FORWARD_SLASH)) {
    		  try {
				source = CachingInputStream.getCachedStream (InstallerState.cacheDir, repositoryFile);
			} catch (IOException e) {
				// For a path resolving outside the cache directory, the CachingInputStream
				// constructor below throws as well.
				source = null; // pretend we didn't find it
			}
    		  if (source == null) {
    			  source = new CachingInputStream (getRepositoryFileAsStreamImpl(repositoryFile), InstallerState.cacheDir, repositoryFile);
    		  }
    	  } else {
    		  source = getRepositoryFileAsStreamImpl(repositoryFile);
    	  }

    	  return new RepositoryInputStream (source);
      }
      public abstract InputStream getRepositoryFileAsStreamImpl(String repositoryFile) throws ExternalRepositoryException;

      /**
       * close repository
       */
      public void close() { }

      private void SetCurrentPlatform() {
      	    String os = System.getProperty("os.name");
      	    String arch = System.getProperty("os.arch");
      	    
          
          os = os.toLowerCase();
          arch = arch.toLowerCase();
          
          // ppc64le is tested before ppc64 because "ppc64le" contains "ppc64". amd64 and x86 both
          // map to IDS_LINUXI386. An unmatched OS leaves the platform empty.
          if (os.indexOf("win")!=-1) strCurrentPlaform = IDS_WINDOWS;
          else if (os.indexOf("linux")!=-1 && (arch.indexOf("amd64")!=-1 || arch.indexOf("x86")!=-1)) strCurrentPlaform = IDS_LINUXI386;
          else if (os.indexOf("linux")!=-1 && (arch.indexOf("ppc64le")!=-1)) strCurrentPlaform = IDS_LINUXPLE;
          else if (os.indexOf("linux")!=-1 && (arch.indexOf("ppc64")!=-1 )) strCurrentPlaform = IDS_LINUXPPC;
          else if (os.indexOf("linux")!=-1 && (arch.indexOf("s390x")!=-1)) strCurrentPlaform = IDS_LINUXZ;
          else if (os.indexOf("aix")!=-1) strCurrentPlaform = IDS_AIX;
          
          InstallerState.log.debug("detected platform", strCurrentPlaform);
   
      }

	  private CharSequence GetCurrentPlatform() {
			return strCurrentPlaform;
		}
	  
	  /**
	   * Checks if the given param represents a full artifact path.
	   * Otherwise constructs a full artifact path using the assumption that the
	   * param should be an artifact name.
	   *
	   * @param manifest
	   * @return
	   * @throws ExternalRepositoryException
	   */
	  public String locateManifest(String manifest) throws ExternalRepositoryException {
	      String ret = null;
	      if (manifest.contains(FORWARD_SLASH) && artifactExists(manifest)) {
	        // Full path of manifest supplied by user.
	        ret = manifest;
	      } else {
	        //Construct full path manifest
	        String fullPath = reconstructManifestPath(manifest);
	        if (fullPath != null && artifactExists(fullPath))
	          ret = fullPath;
	      }
	      return ret;
	    }

	    /**
	     * Tries to construct the manifest full path based upon its name.
	     *
	     * @param manifestName
	     * @return the constructed full path, otherwise null
	     */
	    public String reconstructManifestPath(String manifestName) {
	        String[] arr = manifestName.split("-");
	        // Only names with exactly five dash-separated parts are accepted. For example,
	        // "a-b-c-d-e.json" becomes "manifest/a-b/c-d/a-b-c-d-e.json".
	        if (arr.length != 5) {
	          return null;
	        }
	        String fullPathedManifest = "manifest/" + arr[0] + "-" + arr[1] +
	                               "/" + arr[2] + "-" + arr[3] +
	                               "/" + manifestName;
	      return fullPathedManifest;
	    }


	    /**
	     * Indicates if a full artifact path exists in the repository.
	     *
	     * @param fullPath
	     * @return
	     * @throws ExternalRepositoryException
	     */
	  public boolean artifactExists(String fullPath) throws ExternalRepositoryException {
	    boolean ret = false;
	    // The path must contain a slash, because with none i is -1 and substring(0, -1) throws. A
	    // slash at the start or end yields false.
	    int i = fullPath.lastIndexOf(FORWARD_SLASH);
	    int length = fullPath.length();
	    if (i == 0 || i == length-1) {
	      return ret; //Path is not in a canonical form
	    }
	    String parent = fullPath.substring(0, i);
	    String file = fullPath.substring(i+1, length);

	    Map<String, FileInfo> nameFileInfoMap = listDirWithFileInfo(parent);
	    ret = nameFileInfoMap != null && nameFileInfoMap.containsKey(file);
	    return ret;
	  }
}
