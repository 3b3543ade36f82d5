package repository;

/**
 * An entry of a repository folder listing, as read by listDirWithFileInfo.
 */
public class FileInfo {
	private String name;
	private boolean file;

	public void setName(String name) {
		this.name = name;
	}

	public void setFile(boolean file) {
		this.file = file;
	}
}
