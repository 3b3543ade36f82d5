/*
 * Parses a colon-separated override spec,
 * name:classifier:version:repositoryPath:installPath:group, into fields read by
 * Part.applyOverride. A missing or empty field becomes null, which means "match any" for
 * classifier and group and "leave unchanged" for the rest. toString writes the fields back in the
 * same order with five colons, so "lib::2.0" prints as "lib::2.0:::".
 */
package manifest;

public class PartOverride {

    public final String name;    // required
    public final String group;   // optional
    public final String classifier; // optional
    public final String version; // optional
    public final String repositoryPath; // optional
    public final String installPath; // optional

    public PartOverride(String spec) {
        // The limit -1 keeps trailing empty fields. A value cannot contain a colon, since each
        // colon starts the next field.
        String[] parts = spec.split(":", -1);
        // The first field always exists, so name is never null, though it may be empty.
        name = parts[0];

        if (parts.length < 2 || parts[1].isEmpty()) {
            classifier = null;
        } else {
            classifier = parts[1];
        }

        if (parts.length < 3 || parts[2].isEmpty()) {
            version = null;
        } else {
            version = parts[2];
        }

        if (parts.length > 3) {
            if (parts[3].isEmpty()) {
                repositoryPath = null;
            } else {
                repositoryPath = parts[3];
            }
        } else {
            repositoryPath = null;
        }

        if (parts.length > 4) {
            if (parts[4].isEmpty()) {
                installPath = null;
            } else {
                installPath = parts[4];
            }
        } else {
            installPath = null;
        }

        // Fields after the sixth are ignored.
        if (parts.length > 5) {
        	if (parts[5].isEmpty()) {
                group = null;
            } else {
                group = parts[5];
            }
        } else {
            group = null;
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        if( name != null ) { buffer.append(name); }

        buffer.append(":");
        if( classifier != null ) { buffer.append(classifier); }
        
        buffer.append(":");
        if( version != null ) { buffer.append(version); }

        buffer.append(":");
        if( repositoryPath != null ) { buffer.append(repositoryPath); }

        buffer.append(":");
        if( installPath != null ) { buffer.append(installPath); }

        buffer.append(":");
        if( group != null ) { buffer.append(group); }
        
        return buffer.toString();
    }
}
