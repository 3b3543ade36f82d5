// Stand-in for InstallAnywhere's help collection: the topics read from one .htmlCollection file.
package unnamed;

import java.util.List;

public class Flexeraai6 {

    private final List<Flexeraai5> topics;

    Flexeraai6(List<Flexeraai5> topics) {
        this.topics = topics;
    }

    public List<Flexeraai5> aa() {
        return topics;
    }
}
