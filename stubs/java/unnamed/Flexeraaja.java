// Stand-in for InstallAnywhere's type of the providers handed to its help-collection reader.
package unnamed;

public interface Flexeraaja {
}
