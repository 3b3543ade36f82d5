// Stand-in for InstallAnywhere's help topic: its name and its HTML.
package unnamed;

public class Flexeraai5 {

    private final String name;
    private final String html;

    Flexeraai5(String name, String html) {
        this.name = name;
        this.html = html;
    }

    public String aa() {
        return name;
    }

    public String ac() {
        return html;
    }
}
