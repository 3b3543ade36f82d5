/*
 * Writes help topics out as HTML files and keeps a map from each topic file name to its absolute
 * path. A shared instance is created when the class loads, and its constructor fixes helpDir as
 * inlinehelpdocs under the substituted $IA_HOME$. load scans helpDir for .htmlCollection files and
 * passes each path, with the provider list, to Flexeraai7.aa. Each element of the result goes
 * through writeTopic, which records the path, so getPath finds names only after load has run.
 */
package unnamed;

import com.zerog.ia.installer.util.ZGPathManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InlineHelpDocs {
	private HashMap<String, String> pathMap = new HashMap<String, String>();
	private String installHome;
	private String helpDir;

	private static InlineHelpDocs instance = new InlineHelpDocs();

	public static InlineHelpDocs getInstance() {
		if (instance != null) {
			return instance;
		}
		return null;
	}

	public InlineHelpDocs() {
		installHome = ZGPathManager.getInstance().getSubstitutedFilePath("$IA_HOME$");
		helpDir = installHome + File.separator + "inlinehelpdocs";
	}

	public void load() {
		loadCollections();
	}

	private void loadCollections() {
		File[] files = listCollections(helpDir);
		for (int i = 0; i < files.length; i++) {
			loadCollection(files[i].getAbsolutePath());
		}
	}

	public File[] listCollections(String dirPath) {
		return new File(dirPath).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".htmlCollection");
			}
		});
	}

	/**
	 * An IOException from one collection is printed and skipped, so the remaining collections
	 * still load.
	 */
	private void loadCollection(String collectionPath) {
		try {
			Flexeraai6 collection = Flexeraai7.aa(collectionPath, createProviders());
			File file = new File(helpDir);
			if (!file.exists()) {
				file.mkdir();
			}
			for (Flexeraai5 topic : (List<Flexeraai5>) (List) collection.aa()) {
				writeTopic(topic.ac(), topic.aa());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void writeTopic(String content, String fileName) {
		try {
			// Create file
			String filePath = helpDir + File.separator + fileName + ".html";
			File file = new File(filePath);
			// Writes as UTF-8 and closes the writer in finally, so a failed write does not leave
			// the stream open. On any exception this call registers no path for the name.
			Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), "UTF8"));
			try {
				out.write(content);
			} finally {
				out.close();
			}
			registerPath(fileName, file.getAbsolutePath());
		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
		}
	}

	public String getPath(String fileName) {
		return pathMap.get(fileName);
	}

	public String getNoDataFoundPath() {
		return helpDir + File.separator + "generalproperties.NoDataFound.html";
	}

	private void registerPath(String fileName, String path) {
		pathMap.put(fileName, path);
	}

	private List<Flexeraaja> createProviders() {
		List<Flexeraaja> list = new ArrayList<Flexeraaja>();
		list.add(new Flexeraai9());
		list.add(new Flexeraajb());
		list.add(new Flexeraajc());
		list.add(new Flexeraajd());
		list.add(new Flexeraaje());
		list.add(new Flexeraajf());
		list.add(new Flexeraajg());
		list.add(new Flexeraajh());
		list.add(new Flexeraai8());
		return list;
	}

}
