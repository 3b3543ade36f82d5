/*
 * Finds which top-level entries of a directory are locked by trying to rename each one to a
 * "__bak" sibling and back. CheckInstallDirectory returns the paths that fail, separated by line
 * breaks; it skips entries whose canonical path contains the excluded text.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

public class DeletableFile {
	
	public static String CheckInstallDirectory(String strInstallDirectory, String strExcludedDirectory) throws IOException { 
		String strDirectoryInUse = "";
		File file = new File(strInstallDirectory);
		if (file.exists() && file.isDirectory()) {
			File[] fList = file.listFiles();
			for (File f: fList) { 
				// An empty exclusion string excludes nothing; otherwise the exclusion is a
				// substring match on the canonical path.
				if(strExcludedDirectory.isEmpty() || !f.getCanonicalPath().contains(strExcludedDirectory)) {
					if(!canRename(f)) {
						strDirectoryInUse += f.getAbsolutePath() + System.lineSeparator();
					}
				}
			}
		}
		return strDirectoryInUse;
	}
	
	public static boolean canRename(String fileName) throws IOException {
		return canRename(new File(fileName));
	}

	public static boolean canRename(File file) throws IOException {
		File newFile = getNewFile(file);
		// The entry counts as free only if both the rename and the rename back succeed.
		boolean canRename = file.renameTo(newFile);

		if (canRename) {
			canRename = newFile.renameTo(file);
		} else {
			System.out.println("-- " + file.getAbsolutePath() + " can NOT be reanmed/deleted!!!");
		}
		return canRename;
	}

	public static File getNewFile(File baseFile) throws IOException {
		String canonicalPath = baseFile.getCanonicalPath();
		return new File(canonicalPath + "__bak");
	}
	
}
