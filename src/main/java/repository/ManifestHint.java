/*
 * Holds a name and classifier split from a spec such as "app:linux"; text after a second colon is
 * dropped.
 */
package repository;

public class ManifestHint {
	public final String name;
	public final String classifier;

	public ManifestHint(String spec) {
		String [] parts = spec.split(":");
		
		name = parts[0];
		classifier = parts[1];
	}
	
	@Override
	public String toString() {
		return name + ":" + classifier;
	}
}
