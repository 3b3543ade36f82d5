// Stand-in for one of InstallAnywhere's help-collection providers; the stand-in reader needs none.
package unnamed;

public class Flexeraai8 implements Flexeraaja {
}
