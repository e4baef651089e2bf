// STAND-IN for the chat client: writes the bundled packs from the lists beside it, not the service's code.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.imageio.ImageIO;

import unnamed.PropertyValue;
import unnamed.SettingsPacket;

/**
 * Writes the bundled resources from the text lists beside it, with the client's own
 * SettingsPacket / PropertyValue classes:
 * <pre>
 *   java -cp target/classes:&lt;this class&gt; standin.PackWriter stubs/packs src/main/resources
 * </pre>
 * en-US.txt (id=label) becomes the language pack "en-US" (header id 1004, string values);
 * default_v2.txt (id=int:N, id=png:WxH or id=png:WxH:0xRRGGBB) becomes the skin "default_v2"
 * (header id 1000). de-DE.txt, put over en-US, becomes "de-DE", the second pack the stand-in
 * offers in its language list. The two loose pictures are blank transparent PNGs.
 */
public final class PackWriter {

    public static void main(String[] args) throws IOException {
        Path lists = Paths.get(args.length > 0 ? args[0] : "stubs/packs");
        Path out = Paths.get(args.length > 1 ? args[1] : "src/main/resources");
        Files.createDirectories(out);

        SettingsPacket language = new SettingsPacket((short) 1004);
        for (String[] e : entries(lists.resolve("en-US.txt"))) {
            language.putValue(new PropertyValue(Short.parseShort(e[0]), e[1]));
        }
        Files.write(out.resolve("en-US"), language.toBytes());
        // de-DE.txt lists only the labels it changes: the rest stay en-US
        for (String[] e : entries(lists.resolve("de-DE.txt"))) {
            language.putValue(new PropertyValue(Short.parseShort(e[0]), e[1]));
        }
        Files.write(out.resolve("de-DE"), language.toBytes());

        SettingsPacket skin = new SettingsPacket((short) 1000);
        for (String[] e : entries(lists.resolve("default_v2.txt"))) {
            short id = Short.parseShort(e[0]);
            String[] v = e[1].split(":");
            if (v[0].equals("int")) {
                skin.putValue(new PropertyValue(id, Integer.decode(v[1]).intValue()));
            } else if (v[0].equals("png")) {
                String[] size = v[1].split("x");
                Integer fill = v.length > 2 ? Integer.decode(v[2]) : null;
                skin.putValue(new PropertyValue(id,
                        png(Integer.parseInt(size[0]), Integer.parseInt(size[1]), fill)));
            } else {
                throw new IllegalArgumentException("unknown type in " + e[0] + "=" + e[1]);
            }
        }
        Files.write(out.resolve("default_v2"), skin.toBytes());

        Files.write(out.resolve("default-avatar.png"), png(20, 20, null));
        Files.write(out.resolve("icon_dialog_happy.png"), png(16, 16, null));
    }

    /** id=value lines; '#' lines and blank lines are skipped, the value is kept verbatim. */
    private static java.util.List<String[]> entries(Path file) throws IOException {
        java.util.List<String[]> result = new java.util.ArrayList<String[]>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.length() == 0 || line.startsWith("#")) continue;
            int eq = line.indexOf('=');
            result.add(new String[] { line.substring(0, eq).trim(), line.substring(eq + 1) });
        }
        return result;
    }

    /** A blank PNG: fully transparent, or one opaque colour when fill is given. */
    private static byte[] png(int w, int h, Integer fill) throws IOException {
        BufferedImage img;
        if (fill == null) {
            img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        } else {
            img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(fill.intValue()));
            g.fillRect(0, 0, w, h);
            g.dispose();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }
}
