package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the bundled channel pages /config/homepage.dat (#apps:1) and /config/mygorilla.dat
 * (#apps:2): a small WML page parsed and serialized by the browser's own code, deflated, in the
 * record layout CachedResource.readFields reads. The README says how to run it.
 */
public final class ChannelPages {
    public static void main(String[] args) throws Exception {
        Phone.start();
        Files.write(Paths.get("src/main/resources/config/homepage.dat"), record(1, "1.0", 1, "Home",
                "/appicon/face.png", "<wml><card title=\"Home\"><p>Welcome to the browser.</p>"
                        + "<p><a href=\"#/wml/help.wml\">Help</a></p></card></wml>"));
        Files.write(Paths.get("src/main/resources/config/mygorilla.dat"), record(2, "1.0", 2, "My Gorilla",
                "/appicon/bookdir.png", "<wml><card title=\"My Gorilla\"><p>Your own start page.</p>"
                        + "<p><a href=\"#/wml/helper.wml\">How to use the browser</a></p></card></wml>"));
        System.exit(0);
    }

    static byte[] record(int id, String version, int width, String title, String icon, String wml)
            throws Exception {
        // A WML deck is parsed into the page cache's records under its reserved key.
        String key = "#/" + title;
        PageCache.reservePage(key);
        new WebPage(new FlowLayout()).load(new ByteArrayInputStream(wml.getBytes(StandardCharsets.UTF_8)));
        PageCache.saveState();
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            out.write(PageCache.getCachedPage(key));
        }
        byte[] image = Files.readAllBytes(Paths.get("src/main/resources" + icon));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(id);
        out.writeUTF(version);
        out.writeInt(width);
        out.writeInt(image.length);
        out.write(image);
        out.writeUTF(title);
        out.writeBoolean(true);
        out.writeInt(deflated.size());
        out.write(deflated.toByteArray());
        return bytes.toByteArray();
    }
}
