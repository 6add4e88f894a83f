// A stand-in for an Android device's shell (a device is not rebuilt here): it answers the commands
// the app's DeviceOperations sends, over ADB (DeviceStandIn) and on the local path (stubs/device/bin),
// keeping its state in a directory: installed packages, the input log, and /data/local/tmp.
package stubs.device;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.imageio.ImageIO;

final class DeviceShell {
    static final int WIDTH = 1080, HEIGHT = 2400;
    private static final String TMP = "/data/local/tmp/";
    private final Path state;
    private final String serial;

    DeviceShell(Path state, String serial) throws IOException {
        this.state = state;
        this.serial = serial;
        Files.createDirectories(state.resolve("data/local/tmp"));
        // Seeded with one launchable app and one without a launcher activity.
        if (!Files.exists(state.resolve("packages")))
            Files.write(state.resolve("packages"), List.of("com.example.app 1 .MainActivity", "com.example.service 3 -"));
    }

    /** Package name -> "versionCode activity" ("-" when nothing is launchable). */
    synchronized Map<String, String[]> packages() throws IOException {
        Map<String, String[]> packages = new LinkedHashMap<>();
        for (String line : Files.readAllLines(state.resolve("packages"))) {
            String[] parts = line.trim().split(" ");
            if (parts.length == 3) packages.put(parts[0], new String[] { parts[1], parts[2] });
        }
        return packages;
    }

    List<String> inputLog() throws IOException {
        Path log = state.resolve("input.log");
        return Files.exists(log) ? Files.readAllLines(log) : new ArrayList<>();
    }

    private void append(String file, String line) throws IOException {
        Files.write(state.resolve(file), List.of(line), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Splits a shell command line into words with 'single' and \ quoting, as sh reads them. */
    static List<String> words(String line) {
        // Unlike sh, double quotes, $, ;, |, & and redirections stay plain characters inside a
        // word.
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == ' ' || c == '\t' || c == '\n') {
                if (word != null) words.add(word.toString());
                word = null;
                continue;
            }
            if (word == null) word = new StringBuilder();
            if (c == '\'') {
                int end = line.indexOf('\'', i + 1);
                if (end < 0) throw new IllegalArgumentException("unterminated quote");
                word.append(line, i + 1, end);
                i = end;
            } else if (c == '\\' && i + 1 < line.length()) {
                word.append(line.charAt(++i));
            } else word.append(c);
        }
        if (word != null) words.add(word.toString());
        return words;
    }

    /** Runs one command; returns its exit status as a device would. */
    int run(List<String> argv, InputStream in, OutputStream out, OutputStream err) throws IOException {
        if (argv.isEmpty()) return 0;
        String name = argv.get(0);
        List<String> args = argv.subList(1, argv.size());
        String joined = String.join(" ", args);
        switch (name) {
            case "getprop":
                Map<String, String> properties = new LinkedHashMap<>();
                properties.put("ro.serialno", serial);
                properties.put("ro.product.model", "Stand-in Phone");
                properties.put("ro.product.manufacturer", "Stand-in");
                properties.put("ro.build.version.sdk", "35");
                properties.put("ro.product.cpu.abilist", "arm64-v8a,x86_64");
                properties.put("ro.build.characteristics", "phone");
                // Every property comes from this fixed list; any other name prints an empty line,
                // as getprop does for an unset one.
                return print(out, properties.getOrDefault(joined, "") + "\n");
            case "wm":
                if (joined.equals("size")) return print(out, "Physical size: " + WIDTH + "x" + HEIGHT + "\n");
                if (joined.equals("density")) return print(out, "Physical density: 420\n");
                return fail(err, "wm: unknown command: " + joined, 1);
            case "id":
                if (joined.equals("-u")) return print(out, "2000\n");
                return fail(err, "id: unsupported option " + joined, 1);
            case "input":
                return input(args, err);
            case "screencap":
                if (!joined.equals("-p")) return fail(err, "screencap: only -p to stdout is supported", 1);
                // A fixed drawing rather than the screen; it stays the same after taps or
                // launches.
                BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
                Graphics2D canvas = image.createGraphics();
                canvas.setColor(new Color(0x20, 0x24, 0x30));
                canvas.fillRect(0, 0, WIDTH, HEIGHT);
                canvas.setColor(new Color(0x3d, 0xdc, 0x84));
                canvas.fillRoundRect(WIDTH / 2 - 120, HEIGHT / 2 - 120, 240, 240, 48, 48);
                canvas.dispose();
                ImageIO.write(image, "png", out);
                return 0;
            case "uiautomator":
                if (args.size() != 2 || !args.get(0).equals("dump")) return fail(err, "uiautomator: usage: uiautomator dump <file>", 1);
                Path dump = local(args.get(1));
                if (dump == null) return fail(err, "ERROR: could not write " + args.get(1), 1);
                // The same fixed hierarchy every time, whatever was launched or tapped.
                Files.writeString(dump, "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><hierarchy rotation=\"0\">"
                    + "<node index=\"0\" text=\"\" class=\"android.widget.FrameLayout\" package=\"com.android.launcher\" bounds=\"[0,0][" + WIDTH + "," + HEIGHT + "]\">"
                    + "<node index=\"0\" text=\"Home\" class=\"android.widget.TextView\" package=\"com.android.launcher\" bounds=\"[0,0][" + WIDTH + ",200]\" /></node></hierarchy>");
                return print(out, "UI hierarchy dumped to: " + args.get(1) + "\n");
            case "cat":
                for (String path : args) {
                    Path file = local(path);
                    // Only files under /data/local/tmp can be read; any other path reports missing
                    // even where a device has it.
                    if (file == null || !Files.isRegularFile(file)) return fail(err, "cat: " + path + ": No such file or directory", 1);
                    Files.copy(file, out);
                }
                return 0;
            case "rm":
                for (String path : args) {
                    if (path.equals("-f")) continue;
                    Path file = local(path);
                    if (file == null) return fail(err, "rm: " + path + ": Permission denied", 1);
                    if (!Files.deleteIfExists(file) && !args.contains("-f")) return fail(err, "rm: " + path + ": No such file or directory", 1);
                }
                return 0;
            case "cmd":
                if (args.size() > 1 && args.get(0).equals("package")) return packageCommand(args.subList(1, args.size()), in, out, err);
                return fail(err, "cmd: unsupported: " + joined, 1);
            case "am":
                return start(args, out, err);
            case "logcat":
                if (args.size() != 5 || !args.get(0).equals("-d") || !args.get(1).equals("-t") || !args.get(3).equals("-v") || !args.get(4).equals("threadtime"))
                    return fail(err, "logcat: only -d -t N -v threadtime is supported", 1);
                int lines = Integer.parseInt(args.get(2));
                List<String> log = new ArrayList<>();
                // The log is 500 fixed lines plus the recorded events, and only this one option
                // form is accepted.
                for (int i = 1; i <= 500; i++) log.add(String.format("01-01 00:%02d:%02d.000  1000  1000 I StandIn : boot step %d", i / 60 % 60, i % 60, i));
                Path events = state.resolve("events.log");
                if (Files.exists(events)) log.addAll(Files.readAllLines(events));
                return print(out, String.join("\n", log.subList(Math.max(0, log.size() - lines), log.size())) + "\n");
            default:
                return fail(err, "/system/bin/sh: " + name + ": inaccessible or not found", 127);
        }
    }

    private int input(List<String> args, OutputStream err) throws IOException {
        String entry;
        try {
            for (String number : args.subList(1, args.size())) Integer.parseInt(number);
            String kind = args.isEmpty() ? "" : args.get(0);
            // Unlike a device's input, only tap, swipe and keyevent are taken, every argument must
            // be an integer (no KEYCODE_ names), swipe needs its duration, and nothing is
            // dispatched beyond the logs.
            if (kind.equals("tap") && args.size() == 3 || kind.equals("keyevent") && args.size() == 2 || kind.equals("swipe") && args.size() == 6) entry = String.join(" ", args);
            else return fail(err, "input: usage: input tap|swipe|keyevent ...", 1);
        } catch (NumberFormatException notNumber) {
            return fail(err, "input: not a number", 1);
        }
        append("input.log", entry);
        event("InputDispatcher", entry);
        return 0;
    }

    private void event(String tag, String message) throws IOException {
        append("events.log", String.format("01-01 12:00:00.000  1000  1000 I %s: %s", tag, message));
    }

    private int packageCommand(List<String> args, InputStream in, OutputStream out, OutputStream err) throws IOException {
        Map<String, String[]> packages = packages();
        String last = args.get(args.size() - 1);
        switch (args.get(0)) {
            case "resolve-activity":
                String[] known = packages.get(last);
                if (known == null || known[1].equals("-")) return print(out, "No activity found\n");
                return print(out, "priority=0 preferredOrder=0 match=0x108000 specificIndex=-1 isDefault=true\n" + last + "/" + known[1] + "\n");
            case "list":
                StringBuilder listing = new StringBuilder();
                packages.forEach((name, value) -> {
                    if (name.contains(args.size() > 3 ? last : "")) listing.append("package:").append(name).append(" versionCode:").append(value[0]).append('\n');
                });
                return print(out, listing.toString());
            case "install":
                int size = args.indexOf("-S");
                if (size < 0 || size + 1 >= args.size()) return fail(err, "Failure [INSTALL_FAILED_INVALID_APK: -S <size> is required]", 1);
                long length = Long.parseLong(args.get(size + 1));
                byte[] apk = in.readNBytes((int) Math.min(length, 536_870_912L));
                if (apk.length != length) return print(out, "Failure [INSTALL_FAILED_INVALID_APK: short read]\n", 1);
                String[] manifest = manifest(apk);
                if (manifest == null) return print(out, "Failure [INSTALL_PARSE_FAILED_NOT_APK: no binary AndroidManifest.xml]\n", 1);
                // Signed here only means a v2+ signing block or a META-INF signature file is
                // present; nothing is verified, and unlike a device an update from a different
                // signer is not refused.
                if (!signed(apk)) return print(out, "Failure [INSTALL_PARSE_FAILED_NO_CERTIFICATES: no signature]\n", 1);
                String[] installed = packages.get(manifest[0]);
                if (installed != null && Long.parseLong(installed[0]) > Long.parseLong(manifest[1]))
                    return print(out, "Failure [INSTALL_FAILED_VERSION_DOWNGRADE]\n", 1);
                synchronized (this) {
                    packages.put(manifest[0], new String[] { manifest[1], manifest[2] });
                    List<String> lines = new ArrayList<>();
                    packages.forEach((name, value) -> lines.add(name + " " + value[0] + " " + value[1]));
                    Files.write(state.resolve("packages"), lines);
                }
                event("PackageManager", "installed " + manifest[0] + " versionCode " + manifest[1]);
                return print(out, "Success\n");
            default:
                return fail(err, "cmd package: unsupported: " + args.get(0), 1);
        }
    }

    private int start(List<String> args, OutputStream out, OutputStream err) throws IOException {
        if (args.size() != 4 || !args.get(0).equals("start") || !args.get(1).equals("-W") || !args.get(2).equals("-n"))
            return fail(err, "am: only start -W -n <component> is supported", 1);
        String component = args.get(3);
        String packageName = component.substring(0, Math.max(0, component.indexOf('/')));
        String[] known = packages().get(packageName);
        String activity = component.substring(component.indexOf('/') + 1);
        if (known == null || known[1].equals("-") || !(activity.equals(known[1]) || activity.equals(packageName + known[1])))
            return print(out, "Starting: Intent { cmp=" + component + " }\nError: Activity class {" + component + "} does not exist.\n", 1);
        event("ActivityTaskManager", "START u0 {cmp=" + component + "}");
        return print(out, "Starting: Intent { cmp=" + component + " }\nStatus: ok\nLaunchState: COLD\nActivity: " + component + "\nTotalTime: 120\nWaitTime: 124\nComplete\n");
    }

    // A path under /data/local/tmp maps into the state directory; any other path is not the stand-in's.
    private Path local(String path) {
        if (!path.startsWith(TMP) || path.contains("/../") || path.endsWith("/..")) return null;
        return state.resolve("data/local/tmp").resolve(path.substring(TMP.length()));
    }

    private static int print(OutputStream out, String text) throws IOException { return print(out, text, 0); }

    private static int print(OutputStream out, String text, int status) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        return status;
    }

    private static int fail(OutputStream err, String message, int status) throws IOException {
        return print(err, message + "\n", status);
    }

    // Signed means a v2+ signing block ("APK Sig Block 42") or a v1 signature file in META-INF.
    private static boolean signed(byte[] apk) throws IOException {
        if (new String(apk, StandardCharsets.ISO_8859_1).contains("APK Sig Block 42")) return true;
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(apk))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                if (entry.getName().matches("META-INF/[^/]+\\.(RSA|DSA|EC)")) return true;
        }
        return false;
    }

    /**
     * Reads package, versionCode and the launcher activity ("-" if none) from the APK's binary
     * AndroidManifest.xml: a string pool chunk (0x0001) and start-element chunks (0x0102).
     */
    static String[] manifest(byte[] apk) throws IOException {
        byte[] xml = null;
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(apk))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                if (entry.getName().equals("AndroidManifest.xml")) xml = zip.readAllBytes();
        } catch (IOException notZip) {
            return null;
        }
        if (xml == null || xml.length < 8) return null;
        ByteBuffer buffer = ByteBuffer.wrap(xml).order(ByteOrder.LITTLE_ENDIAN);
        if (buffer.getShort(0) != 0x0003) return null;
        List<String> strings = new ArrayList<>();
        String packageName = null, version = null, activity = null, launcher = "-";
        for (int chunk = buffer.getShort(2); chunk + 8 <= xml.length; chunk += buffer.getInt(chunk + 4)) {
            int type = buffer.getShort(chunk) & 0xffff, header = buffer.getShort(chunk + 2) & 0xffff;
            if (buffer.getInt(chunk + 4) <= 0) return null;
            if (type == 0x0001) {
                int count = buffer.getInt(chunk + 8), start = chunk + buffer.getInt(chunk + 20);
                boolean utf8 = (buffer.getInt(chunk + 16) & 0x100) != 0;
                for (int i = 0; i < count; i++) strings.add(string(buffer, start + buffer.getInt(chunk + header + 4 * i), utf8));
            } else if (type == 0x0102) {
                String element = strings.get(buffer.getInt(chunk + 20));
                int attributes = chunk + header + (buffer.getShort(chunk + 24) & 0xffff);
                int size = buffer.getShort(chunk + 26) & 0xffff, count = buffer.getShort(chunk + 28) & 0xffff;
                for (int i = 0; i < count; i++) {
                    int at = attributes + i * size, raw = buffer.getInt(at + 8), kind = xml[at + 15] & 0xff, data = buffer.getInt(at + 16);
                    String name = strings.get(buffer.getInt(at + 4));
                    String value = raw >= 0 ? strings.get(raw) : kind == 0x03 ? strings.get(data) : kind == 0x10 || kind == 0x11 ? Integer.toString(data) : null;
                    if (element.equals("manifest") && name.equals("package")) packageName = value;
                    if (element.equals("manifest") && name.equals("versionCode")) version = value;
                    if (element.startsWith("activity") && name.equals("name")) activity = value;
                    if (element.equals("category") && name.equals("name") && "android.intent.category.LAUNCHER".equals(value) && activity != null) launcher = activity;
                }
            }
        }
        if (packageName == null || version == null) return null;
        if (launcher.startsWith(packageName + ".")) launcher = launcher.substring(packageName.length());
        return new String[] { packageName, version, launcher };
    }

    private static String string(ByteBuffer buffer, int at, boolean utf8) {
        if (utf8) {
            at += (buffer.get(at) & 0x80) != 0 ? 2 : 1;
            int length = buffer.get(at) & 0xff;
            if ((length & 0x80) != 0) length = (length & 0x7f) << 8 | buffer.get(++at) & 0xff;
            return new String(buffer.array(), at + 1, length, StandardCharsets.UTF_8);
        }
        int length = buffer.getShort(at) & 0xffff;
        if ((length & 0x8000) != 0) length = (length & 0x7fff) << 16 | buffer.getShort(at += 2) & 0xffff;
        return new String(buffer.array(), at + 2, length * 2, StandardCharsets.UTF_16LE);
    }
}
