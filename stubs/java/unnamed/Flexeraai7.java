// Stand-in for InstallAnywhere's reader of help collections: reads a .htmlCollection file as a
// zip archive, one topic an entry.
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Flexeraai7 {

    public static Flexeraai6 aa(String path, List<Flexeraaja> providers) throws IOException {
        List<Flexeraai5> topics = new ArrayList<Flexeraai5>();
        try (ZipFile zip = new ZipFile(path)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                ByteArrayOutputStream html = new ByteArrayOutputStream();
                try (InputStream in = zip.getInputStream(entry)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1;) {
                        html.write(buffer, 0, n);
                    }
                }
                topics.add(new Flexeraai5(entry.getName().replaceAll("\\.html$", ""),
                        new String(html.toByteArray(), StandardCharsets.UTF_8)));
            }
        }
        return new Flexeraai6(topics);
    }
}
