/*
 * Presents several member repositories as one, answering each query by merging or falling back
 * across the members in the order their URLs were given. Listings and manifest lists are merged
 * with duplicates dropped, keeping the first occurrence. File streams and sizes come from the
 * first member that answers.
 */
package repository;

import core.InstallerState;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements a repository from a group of possibly heterogeneous repositories
 *
 */
public class ExternalRepositoryGroup extends AbstractExternalRepository {
	  /**
	   * Members in URL order; this order sets precedence for streams and sizes.
	   */
	  private final List<AbstractExternalRepository> repositories = new ArrayList<>();

	  /**
	   * This uses the no-argument base constructor, so open never runs and baseURL keeps its
	   * default; the manifest paths and latest manifests come from the members. Any member
	   * failing to open aborts the whole group.
	   */
	  protected ExternalRepositoryGroup(URL... urls) throws ExternalRepositoryException {
		  for (URL url : urls) {
			  repositories.add(createRepository (url));
		  }
	  }
	  
      @Override
      protected boolean isSupported(URL url) {
            // Accepts any URL; factory builds a group only for two or more URLs.
            return true;
      }
      
      @Override
      public void validateRepository() throws ExternalRepositoryException {
      }
      
      @Override
      public List<String> getManifestPaths() {
    	  // Keeps first occurrence: members giving [a, b] and [b, c] yield [a, b, c].
    	  List<String> results = new ArrayList<>();
    	  for (AbstractExternalRepository repository : repositories) {
    		  for (String item : repository.getManifestPaths()) {
    			  if (!results.contains(item)) results.add(item);
    		  }
    	  }
    	  return results;
      }

      @Override
      public List<String> GetLatestManifests() {
    	  // Each member picked its latest per type alone, so two members may both contribute one
    	  // for the same type.
    	  List<String> results = new ArrayList<>();
    	  for (AbstractExternalRepository repository : repositories) {
    		  for (String item : repository.GetLatestManifests()) {
    			  if (!results.contains(item)) results.add(item);
    		  }
    	  }
    	  return results;
      }

      @Override
     public List<String> listDirImpl(String folder) throws ExternalRepositoryException {
    	 // The group's listDir caches this merged list, and each member's listDir caches its own.
    	 List<String> results = new ArrayList<>();
    	 for (AbstractExternalRepository repository : repositories) {
    		  for (String item : repository.listDir(folder)) {
    			  if (!results.contains(item)) results.add(item);
    		  }
    	 }
    	 return  results;
      }
    
     @Override
     public InputStream getRepositoryFileAsStreamImpl(String repositoryFile) throws ExternalRepositoryException {
    	 for (AbstractExternalRepository repository : repositories) {
    		 try {
    			 // Calls the member's Impl directly, so caching is applied once by the group's
    			 // getRepositoryFileAsStream; any failure moves on to the next member.
    			 return repository.getRepositoryFileAsStreamImpl(repositoryFile);
    		 } catch (Exception e) { // ignore if we can't find the file
    		 }
    	 }   	 
         throw new ExternalRepositoryException (InstallerState.LOCALIZED_EXTERNALREPOSITORYGROUP_LOADFILEFAIL + repositoryFile);
     }

     @Override
     protected URL validateURL(URL url) throws ExternalRepositoryException {
           throw new ExternalRepositoryException (InstallerState.LOCALIZED_EXTERNALREPOSITORYGROUP_VALIDATEURLFAIL);
      }

      @Override
      public long getRepositoryFileSize(String repositoryFile) {
    	  // Returns the first positive size; otherwise the last value obtained, or -1 if none.
    	  long rc = -1L;
	     for (AbstractExternalRepository repository : repositories) {
	    	 try {
	    		 rc = repository.getRepositoryFileSize(repositoryFile);
	    		 if (rc > 0)  return rc;
	    	 } catch (Exception e) { // ignore if we can't find the file
	    	 }
	     }
    	 return rc;
      }

      
      @Override
      public void close() {
    	  for (AbstractExternalRepository repository : repositories) {
    		  try {
    			  // Failures are swallowed so the remaining members still get closed.
    			  repository.close();
    		  } catch (Exception e) { // ignore errors on close
    		  }
    	  }
      }

}
