// The Android steps of the Maven build (run by exec-maven-plugin in generate-sources), in place of
// the Android Gradle Plugin: unpacks the AARs, puts their classes on the class path, links the
// resources with Debian's aapt, writes R for the app and for each library, and Robolectric's config.
// Usage: java tools/AndroidPrebuild.java BASEDIR BUILD_DIR ANDROID_ALL_JAR FRAMEWORK_RES_APK
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidPrebuild {
    static final String APP_PACKAGE = "com.welremex.tessa.demo";
    // Support-library names used by com.sothree.slidinguppanel 3.4.0, and their AndroidX homes.
    static final String[][] JETIFY = {
        {"android/support/v4/view/", "androidx/core/view/"},
        {"android/support/v4/widget/ScrollerCompat", "androidx/core/widget/ScrollerCompat"},
        {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
        {"android/support/annotation/", "androidx/annotation/"},
    };

    static Path base, build;
    static String aapt = System.getenv().getOrDefault("AAPT", "aapt");

    record Lib(String name, String ga, Path dir, Set<String> deps) {}

    public static void main(String[] args) throws Exception {
        long start = System.currentTimeMillis();
        base = Path.of(args[0]);
        build = Path.of(args[1]);
        Path androidAll = Path.of(args[2]), frameworkRes = Path.of(args[3]);

        List<Lib> libs = unpackAars();
        Path classes = build.resolve("classes");
        for (Lib lib : libs) {
            List<Path> jars = new ArrayList<>(List.of(lib.dir.resolve("classes.jar")));
            Path libsDir = lib.dir.resolve("libs");
            if (Files.isDirectory(libsDir)) try (Stream<Path> s = Files.list(libsDir)) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
            // A library is jetified when any POM dependency is in the com.android.support group,
            // and then all of its jars go through jetify, which returns a class unchanged when it
            // names no support type.
            boolean support = lib.deps.stream().anyMatch(d -> d.startsWith("com.android.support:"));
            // Every library writes into the same classes directory, so a class found in two jars
            // ends up as the copy from the later library in the order.
            for (Path jar : jars) if (Files.exists(jar)) extractClasses(jar, classes, support);
        }

        // Resources: the app's first, then the libraries, consumers before what they use.
        List<Path> resDirs = new ArrayList<>();
        Path appRes = build.resolve("app-res");
        // Cleared first so that files removed from src/main/res do not linger, and so that
        // rewriteRes edits this copy rather than the sources.
        deleteTree(appRes);
        Map<String, String> macros = new HashMap<>();
        List<Path> libRes = new ArrayList<>();
        for (Lib lib : libs) if (Files.isDirectory(lib.dir.resolve("res"))) libRes.add(lib.dir.resolve("res"));
        // Macros are gathered from every library before any file is rewritten, so a macro defined
        // in one library resolves in another; when two define the same name, the later library in
        // the order wins.
        for (Path res : libRes) collectMacros(res, macros);
        // The app's directory comes first among the -S arguments, ahead of the libraries.
        if (Files.isDirectory(base.resolve("src/main/res"))) { copyTree(base.resolve("src/main/res"), appRes); resDirs.add(appRes); }
        resDirs.addAll(libRes);
        for (Path res : resDirs) rewriteRes(res, macros);

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        // Built after rewriteRes, because it scans the rewritten files for the framework names
        // they use.
        Path ext = frameworkExtension(resDirs, manifest, frameworkRes, androidAll);

        Path rSources = build.resolve("generated-sources/r");
        deleteTree(rSources);
        Files.createDirectories(rSources);
        Path rTxtDir = build.resolve("r-txt");
        Files.createDirectories(rTxtDir);
        Path apk = build.resolve("resources.ap_");
        // Both -I packages provide "android": API 29's framework plus the extension holding later
        // names, and --auto-add-overlay lets later -S directories add resources the first lacks.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "--no-crunch", "--auto-add-overlay",
            "-M", manifest.toString(), "-I", frameworkRes.toString(), "-I", ext.toString()));
        for (Path res : resDirs) { cmd.add("-S"); cmd.add(res.toString()); }
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        // -J writes the app's R.java, --output-text-symbols writes the R.txt that libraryRs reads,
        // and -F writes the linked package that robolectricConfig points to.
        cmd.addAll(List.of("-J", rSources.toString(), "--output-text-symbols", rTxtDir.toString(), "-F", apk.toString()));
        run(cmd, true);

        // Runs after aapt, since each library's R takes its ids from the app's R.txt.
        int libR = libraryRs(libs, rTxtDir.resolve("R.txt"), rSources);
        robolectricConfig(apk);
        System.out.printf("[android] %d AARs, %d res dirs, R for %s + %d library packages (%.1f s)%n",
            libs.size(), resDirs.size(), APP_PACKAGE, libR, (System.currentTimeMillis() - start) / 1000.0);
    }

    // ---- AARs ----

    static List<Lib> unpackAars() throws IOException {
        // aar-files is expected to hold, for each .aar, a .pom with the same base name; a missing
        // POM makes readString throw.
        Path files = build.resolve("aar-files"), out = build.resolve("aar");
        deleteTree(out);
        Map<String, Lib> byGa = new LinkedHashMap<>();
        List<Path> aars;
        // Sorted so that the map's insertion order, and so the dependency walk, is the same on
        // every run.
        try (Stream<Path> s = Files.list(files)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path dir = out.resolve(name);
            unzip(aar, dir);
            String pom = Files.readString(files.resolve(name + ".pom"));
            // The parent block and everything from <dependencies> on are cut first, so the first
            // groupId and artifactId left are the project's own; a POM that takes its groupId only
            // from its parent gets an empty group here.
            String ga = text(pom.replaceAll("(?s)<parent>.*?</parent>|<dependencies>.*", ""), "groupId") + ":" + text(pom.replaceAll("(?s)<parent>.*?</parent>|<dependencies>.*", ""), "artifactId");
            Set<String> deps = new HashSet<>();
            // dependencyManagement is removed so managed entries are not taken as dependencies;
            // every other <dependency> block counts, whatever its scope.
            Matcher m = Pattern.compile("(?s)<dependency>(.*?)</dependency>").matcher(pom.replaceAll("(?s)<dependencyManagement>.*?</dependencyManagement>", ""));
            while (m.find()) deps.add(text(m.group(1), "groupId") + ":" + text(m.group(1), "artifactId"));
            byGa.put(ga, new Lib(name, ga, dir, deps));
        }
        // Consumers first: a library comes before each library it depends on.
        List<Lib> order = new ArrayList<>();
        Set<String> done = new HashSet<>();
        // The depth-first post-order puts each library after its dependencies, and reversing gives
        // consumers first: if a depends on b and b on c, visit yields c, b, a and the result is a,
        // b, c.
        for (String ga : byGa.keySet()) visit(ga, byGa, done, order);
        Collections.reverse(order);
        return order;
    }

    static void visit(String ga, Map<String, Lib> byGa, Set<String> done, List<Lib> order) {
        Lib lib = byGa.get(ga);
        // A dependency with no AAR in the set returns at the null check, and done stops revisits,
        // which also ends cycles.
        if (lib == null || !done.add(ga)) return;
        for (String d : lib.deps) visit(d, byGa, done, order);
        order.add(lib);
    }

    /**
     * Returns the trimmed text of the first <tag>...</tag> that holds no nested element, or an
     * empty string when none matches.
     */
    static String text(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">\\s*([^<]*?)\\s*</" + tag + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    static void extractClasses(Path jar, Path classes, boolean support) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // Only class files and Kotlin module metadata are copied; other resources in the
                // jars are dropped.
                if (e.isDirectory() || !(n.endsWith(".class") || n.endsWith(".kotlin_module"))) continue;
                byte[] data = in.readAllBytes();
                if (support && n.endsWith(".class")) data = jetify(data, n);
                Path target = classes.resolve(n);
                Files.createDirectories(target.getParent());
                Files.write(target, data);
            }
        }
    }

    /**
     * Rewrites support-library names in the constant pool of a class of a library built on the old
     * support library (the rest of the class file refers to the pool by index).
     */
    static byte[] jetify(byte[] data, String name) throws IOException {
        // A quick byte search first: ISO-8859-1 maps each byte to one char, so a class with no
        // such bytes anywhere is returned without parsing.
        if (!new String(data, StandardCharsets.ISO_8859_1).contains("android/support/")) return data;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Magic number, then minor and major version read as one int.
        out.writeInt(in.readInt());
        out.writeInt(in.readInt());
        // The count is one more than the number of entries, since pool indices start at 1.
        int count = in.readUnsignedShort();
        out.writeShort(count);
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1 -> {
                    // readUTF and writeUTF use the same length-prefixed modified UTF-8 as Utf8
                    // entries, so a rewritten string gets its new length; bytes after it shift,
                    // which is harmless since the rest of the file refers by index.
                    String s = in.readUTF();
                    // Rows apply in order as plain substring replacements, e.g.
                    // "Landroid/support/v4/view/ViewCompat;" becomes
                    // "Landroidx/core/view/ViewCompat;".
                    for (String[] row : JETIFY) s = s.replace(row[0], row[1]);
                    // A support name still left has no row in JETIFY, so the build stops instead
                    // of writing a class that names it.
                    if (s.contains("android/support/"))
                        throw new IOException("No AndroidX name for " + s + " in " + name);
                    out.writeUTF(s);
                }
                // Class, String, MethodType, Module and Package entries hold one two-byte index.
                case 7, 8, 16, 19, 20 -> out.writeShort(in.readUnsignedShort());
                // Integer, Float, the three kinds of member ref, NameAndType, Dynamic and
                // InvokeDynamic hold four bytes.
                case 3, 4, 9, 10, 11, 12, 17, 18 -> out.writeInt(in.readInt());
                // MethodHandle: a one-byte kind, then a two-byte reference index.
                case 15 -> { out.writeByte(in.readUnsignedByte()); out.writeShort(in.readUnsignedShort()); }
                // Long and Double hold eight bytes and use two pool slots, hence the extra
                // increment of i.
                case 5, 6 -> { out.writeLong(in.readLong()); i++; }
                default -> throw new IOException("Constant pool tag " + tag + " in " + name);
            }
        }
        // Nothing past the pool changes, so the rest is copied whole.
        out.write(in.readAllBytes());
        return bytes.toByteArray();
    }

    // ---- resources: aapt2 syntax that Debian's aapt 1 rejects ----

    static final Pattern MACRO = Pattern.compile("(?s)<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>");

    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        for (Path f : xmlFiles(res)) {
            // Only files in values* directories can define macros; each body is stored trimmed,
            // under its name.
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            Matcher m = MACRO.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    static void rewriteRes(Path res, Map<String, String> macros) throws IOException {
        for (Path f : xmlFiles(res)) {
            String dir = f.getParent().getFileName().toString();
            String s = Files.readString(f), o = s;
            // Up to five passes, so a macro whose body uses another macro resolves; an unknown
            // name is left as written, and a chain deeper than five stays partly unresolved.
            for (int i = 0; i < 5 && s.contains("@macro/"); i++) {
                Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s);
                s = m.replaceAll(r -> Matcher.quoteReplacement(macros.getOrDefault(r.group(1), r.group())));
            }
            if (dir.startsWith("values")) {
                // Definitions are dropped once their uses have been inlined.
                s = MACRO.matcher(s).replaceAll("");
                // Both forms of <id name=.../>, self-closing or empty, become an <item type="id">
                // entry.
                s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                // A declared attr named android:... loses its format attribute; only that opening
                // tag changes.
                s = Pattern.compile("<attr\\s[^>]*name=\"android:[^\"]+\"[^>]*>").matcher(s)
                    .replaceAll(r -> Matcher.quoteReplacement(r.group().replaceAll("\\sformat=\"[^\"]*\"", "")));
                // A dimen ending in % becomes a fraction item: <dimen name="x">50%</dimen> becomes
                // <item name="x" type="dimen" format="fraction">50%</item>.
                s = s.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
            } else if (dir.startsWith("layout")) {
                // In layouts each "@id/ reference becomes "@+id/, so the id is declared where it
                // is used.
                s = s.replace("\"@id/", "\"@+id/");
            }
            // A file is written only when some rewrite changed it.
            if (!s.equals(o)) Files.writeString(f, s);
        }
    }

    static List<Path> xmlFiles(Path res) throws IOException {
        // Every .xml file under res at any depth.
        try (Stream<Path> s = Files.walk(res)) { return s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
    }

    /**
     * framework-res.apk is API 29; the libraries name later framework resources (android:lStar,
     * @android:color/system_*). This builds a link-time package "android" that adds them at their
     * real ids, read from android-all's android.R. At run time Robolectric's SDK has the real ones.
     */
    static Path frameworkExtension(List<Path> resDirs, Path manifest, Path frameworkRes, Path androidAll) throws Exception {
        Set<String> have = new HashSet<>();
        Matcher dump = Pattern.compile("resource 0x[0-9a-f]+ android:([a-z]+)/([A-Za-z0-9_.]+)")
            .matcher(run(List.of(aapt, "dump", "resources", frameworkRes.toString()), false));
        while (dump.find()) have.add(dump.group(1) + "/" + dump.group(2));
        Set<String> used = new TreeSet<>();
        List<Path> files = new ArrayList<>(List.of(manifest));
        for (Path res : resDirs) files.addAll(xmlFiles(res));
        // Three forms count as an attr use: an android:x= attribute, name="android:x" in style
        // items and attr declarations, and ?android:x or ?android:attr/x; whichever group matched
        // gives the name.
        Pattern attrName = Pattern.compile("\\sandroid:([A-Za-z0-9_]+)\\s*=|name=\"android:([A-Za-z0-9_]+)\"|\\?android:(?:attr/)?([A-Za-z0-9_]+)");
        Pattern ref = Pattern.compile("@android:([a-z]+)/([A-Za-z0-9_.]+)");
        for (Path f : files) {
            String s = Files.readString(f);
            Matcher m = attrName.matcher(s);
            while (m.find()) used.add("attr/" + (m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3)));
            m = ref.matcher(s);
            while (m.find()) used.add(m.group(1) + "/" + m.group(2));
        }
        // What remains is each name used but absent from API 29; the TreeSet keeps the output
        // order stable.
        used.removeAll(have);
        Path dir = build.resolve("android-ext");
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        StringBuilder xml = new StringBuilder("<resources>\n");
        // A null parent means android.R comes from the android-all jar alone, not from this tool's
        // class path.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            for (String u : used) {
                String type = u.substring(0, u.indexOf('/')), name = u.substring(u.indexOf('/') + 1);
                int id;
                try {
                    // Resource names with dots map to fields with underscores, e.g. style
                    // Theme.Foo is field Theme_Foo.
                    id = loader.loadClass("android.R$" + type).getField(name.replace('.', '_')).getInt(null);
                } catch (ReflectiveOperationException e) {
                    continue; // not a public framework name: aapt reports it if it matters
                }
                // Values are placeholders; at link time only the name and the id that the public
                // tag assigns matter.
                xml.append(switch (type) {
                    case "attr" -> "<attr name=\"" + name + "\"/>";
                    case "color" -> "<color name=\"" + name + "\">#000000</color>";
                    case "dimen" -> "<dimen name=\"" + name + "\">0dp</dimen>";
                    case "string" -> "<string name=\"" + name + "\"></string>";
                    case "style" -> "<style name=\"" + name + "\"/>";
                    default -> "<item type=\"" + type + "\" name=\"" + name + "\"/>";
                }).append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
            }
        }
        Files.writeString(dir.resolve("res/values/public.xml"), xml.append("</resources>\n"));
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Path apk = build.resolve("android-ext.apk");
        // Linked on its own with no -I, then used as the second -I in main's app link.
        run(List.of(aapt, "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
            "-S", dir.resolve("res").toString(), "-F", apk.toString()), true);
        return apk;
    }

    /** R for each library package, holding the symbols of its R.txt with the app's ids. */
    static int libraryRs(List<Lib> libs, Path appRTxt, Path out) throws IOException {
        // Maps "type name" to "javatype value": the line "int attr foo 0x7f010000" gives key "attr
        // foo" and value "int 0x7f010000".
        Map<String, String> ids = new HashMap<>();
        for (String line : Files.readAllLines(appRTxt)) {
            String[] p = line.split(" ", 4);
            ids.put(p[1] + " " + p[2], p[0] + " " + p[3]);
        }
        Map<String, Set<String>> byPackage = new TreeMap<>();
        for (Lib lib : libs) {
            Path rTxt = lib.dir.resolve("R.txt");
            // A library with no R.txt, or an empty one, gets no R.
            if (!Files.exists(rTxt) || Files.size(rTxt) == 0) continue;
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(lib.dir.resolve("AndroidManifest.xml")));
            // Skipped when the manifest has no package attribute, or when it is the app's package,
            // since aapt has already written that R.
            if (!m.find() || m.group(1).equals(APP_PACKAGE)) continue;
            // Libraries that share a package merge into one symbol set.
            Set<String> symbols = byPackage.computeIfAbsent(m.group(1), k -> new TreeSet<>());
            for (String line : Files.readAllLines(rTxt)) {
                String[] p = line.split(" ", 4);
                if (p.length == 4) symbols.add(p[1] + " " + p[2]);
            }
        }
        for (Map.Entry<String, Set<String>> e : byPackage.entrySet()) {
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String symbol : e.getValue()) {
                String value = ids.get(symbol);
                if (value == null) continue; // stale entry of an old transitive R.txt
                String type = symbol.substring(0, symbol.indexOf(' ')), name = symbol.substring(symbol.indexOf(' ') + 1);
                // Styleable arrays are typed "int[]" in R.txt with a braced value, so "int[] {
                // 0x1, 0x2 }" becomes "new int[]{ 0x1, 0x2 }".
                boolean array = value.startsWith("int[]");
                String v = value.substring(value.indexOf(' ') + 1);
                types.computeIfAbsent(type, k -> new StringBuilder())
                    .append("    public static ").append(array ? "int[] " : "int ").append(name).append(" = ")
                    .append(array ? "new int[]" + v : v).append(";\n");
            }
            // One nested class per resource type, sorted by type name, with fields sorted by
            // symbol.
            StringBuilder java = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : types.entrySet())
                java.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
            Path file = out.resolve(e.getKey().replace('.', '/') + "/R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java.append("}\n"));
        }
        // Counts every package given an R, including one whose symbols all lacked app ids and
        // whose R is therefore empty.
        return byPackage.size();
    }

    static void robolectricConfig(Path apk) throws IOException {
        // Written under test-classes at the class-path location where Robolectric looks for this
        // properties file.
        Path file = build.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml").toAbsolutePath()
            + "\nandroid_resource_apk=" + apk.toAbsolutePath() + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
    }


    // ---- files and processes ----

    static String run(List<String> cmd, boolean echo) throws IOException, InterruptedException {
        // stderr is merged into stdout, so one read drains both and the child cannot stall on a
        // full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        // On a non-zero exit the command and everything it printed go into the exception.
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + " failed:\n" + output);
        // The framework extension's ids lie past API 29's entry counts: aapt warns about each use.
        if (echo) output.lines().filter(l -> !l.matches(".*(entry count inconsistent|ResourceType W|resource #01).*")).forEach(System.out::println);
        // The output is returned even when echo is false, which is how frameworkExtension parses
        // the dump.
        return output;
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path target = dir.resolve(e.getName()).normalize();
                // An entry whose normalized path leaves dir, such as one with "..", is skipped.
                if (!target.startsWith(dir)) continue;
                if (e.isDirectory()) { Files.createDirectories(target); continue; }
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                // The walk starts at from itself, so the root maps to to and each directory is
                // created before its files.
                Path target = to.resolve(from.relativize(p));
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parent, so each directory is empty when it
            // is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
