// Build step (run by exec-maven-plugin as a single-file Java program): puts the AAR libraries on the class path,
// links the app's and the libraries' resources with Debian's aapt, writes each library's R class and the
// test config through which Robolectric finds the app's manifest and resources.
// Args: aarDir testAarDir appRes manifest frameworkApk classesDir testClassesDir genDir workDir
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AndroidPrep {
    public static void main(String[] a) throws Exception {
        // The application resource folder, the manifest and the work folder are made absolute
        // because their paths are written into the aapt command and into the test config, which
        // may be read from another working directory.
        Path aarDir = Paths.get(a[0]), testAarDir = Paths.get(a[1]), appRes = Paths.get(a[2]).toAbsolutePath();
        Path manifest = Paths.get(a[3]).toAbsolutePath(), frameworkApk = Paths.get(a[4]);
        Path classes = Paths.get(a[5]), testClasses = Paths.get(a[6]), gen = Paths.get(a[7]), work = Paths.get(a[8]).toAbsolutePath();
        // Extracted resources are rebuilt from scratch on each run, so a file dropped from an AAR
        // that is still present does not stay in its extracted tree.
        deleteTree(work.resolve("res"));
        Files.createDirectories(work.resolve("res"));
        // -m with -J writes the app's R.java under gen, and --output-text-symbols writes the R.txt
        // that writeLibraryRs reads. The app's -S comes first and each library's -S is appended
        // after it in sorted order. With several -S folders, aapt gives the leftmost match
        // precedence, so app resources override library ones.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", frameworkApk.toString(), "-J", gen.toString(),
                "-F", work.resolve("resources.ap_").toString(), "--output-text-symbols", work.toString(), "-S", appRes.toString()));
        // Keyed by library package so the R classes come out in a stable order. Two AARs that
        // share a package merge their symbols into one set.
        Map<String, Set<String>> libSymbols = new TreeMap<>();
        for (Path aar : list(aarDir)) {
            // The AAR file name without ".aar" names its own extraction folder. For example,
            // foo-1.2.aar is extracted under work/res/foo-1.2/.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    // Only classes.jar and jars directly under libs/ are unpacked, because [^/]+
                    // rejects deeper paths.
                    if (e.getName().equals("classes.jar") || e.getName().matches("libs/[^/]+\\.jar")) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (e.getName().startsWith("res/") && !e.isDirectory()) {
                        Path out = work.resolve("res").resolve(name).resolve(e.getName());
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        // Only XML is rewritten; images and other binary resources are copied byte
                        // for byte.
                        if (e.getName().endsWith(".xml")) data = rewrite(e.getName(), new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        Files.write(out, data);
                    }
                }
                // Symbols are collected only when the AAR has both a manifest and an R.txt. The
                // package comes from the first package="..." match in the manifest.
                ZipEntry m = zip.getEntry("AndroidManifest.xml"), r = zip.getEntry("R.txt");
                if (m != null && r != null) {
                    Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(m).readAllBytes(), StandardCharsets.UTF_8));
                    if (pm.find()) {
                        Set<String> syms = libSymbols.computeIfAbsent(pm.group(1), k -> new LinkedHashSet<>());
                        for (String line : new String(zip.getInputStream(r).readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                            // An R.txt line reads "javaType kind name value", for example "int
                            // string title 0x7f0b0001". The key kept is "string title", and lines
                            // with fewer than three fields, such as blank ones, are skipped.
                            String[] p = line.trim().split(" ");
                            if (p.length >= 3) syms.add(p[1] + " " + p[2]);
                        }
                    }
                }
            }
            Path res = work.resolve("res").resolve(name).resolve("res");
            // An AAR without a res folder adds no -S.
            if (Files.isDirectory(res)) { cmd.add("-S"); cmd.add(res.toString()); }
        }
        // Test AARs add only their classes.jar to the test classes; they add no resources or
        // symbols.
        for (Path aar : list(testAarDir)) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                ZipEntry e = zip.getEntry("classes.jar");
                if (e != null) unjar(zip.getInputStream(e), testClasses);
            }
        }
        Files.createDirectories(gen);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        // This must run after aapt succeeds, since it reads the R.txt that aapt just wrote.
        writeLibraryRs(work.resolve("R.txt"), libSymbols, gen);
        // Placed under the test classes so it lands on the test class path at
        // com/android/tools/test_config.properties, where Robolectric looks for it.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + work.resolve("resources.ap_")
                + "\nandroid_custom_package=ir.zallemex.supermarket\n");
    }

    /** AGP-built AARs use forms that aapt v1 does not read. */
    static String rewrite(String path, String xml) {
        if (path.startsWith("res/values")) {
            // For example, <id name="tag"/> becomes <item type="id" name="tag"/>.
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            // An <attr> that redeclares an android: attribute loses its format, e.g. <attr
            // name="android:textColor" format="color"/> becomes <attr name="android:textColor"/>.
            // The pattern stops at the first '>', so only the opening tag is touched.
            Matcher m = Pattern.compile("<attr\\b[^>]*name=\"android:[^>]*>").matcher(xml);
            StringBuilder out = new StringBuilder();
            while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
            return m.appendTail(out).toString();
        }
        // In layouts and other XML, "@id/title" becomes "@+id/title", so an id first referenced
        // there is also defined.
        return xml.replace("\"@id/", "\"@+id/");
    }

    /** Each library's R holds the symbols of its own R.txt, with the ids that aapt gave the app. */
    static void writeLibraryRs(Path appRtxt, Map<String, Set<String>> libSymbols, Path gen) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(appRtxt)) {
            // The limit of 4 keeps an array value in one piece. For example, "int[] styleable Foo
            // { 0x7f010001, 0x7f010002 }" maps key "styleable Foo" to "int[]|{ 0x7f010001,
            // 0x7f010002 }".
            String[] p = line.split(" ", 4);
            if (p.length == 4) values.put(p[1] + " " + p[2], p[0] + "|" + p[3]);
        }
        for (Map.Entry<String, Set<String>> lib : libSymbols.entrySet()) {
            // The app's own package is skipped, because aapt's -J output already holds its R.
            if (lib.getKey().equals("ir.zallemex.supermarket")) continue;
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String sym : lib.getValue()) {
                String v = values.get(sym);
                // Library symbols that are absent from the app's R.txt are dropped.
                if (v == null) continue;
                String[] tn = sym.split(" "), kv = v.split("\\|", 2);
                // For example, "int|0x7f0b0001" gives "int title = 0x7f0b0001", and "int[]|{ ...
                // }" gives "int[] Foo = new int[] { ... }".
                String decl = kv[0].equals("int[]") ? "int[] " + tn[1] + " = new int[] " + kv[1] : "int " + tn[1] + " = " + kv[1];
                types.computeIfAbsent(tn[0], k -> new StringBuilder()).append("    public static final ").append(decl).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + lib.getKey() + ";\n\npublic final class R {\n");
            types.forEach((t, body) -> src.append("  public static final class ").append(t).append(" {\n").append(body).append("  }\n"));
            Path out = gen.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, src.append("}\n"));
        }
    }

    static void unjar(InputStream in, Path dest) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            // Skipping each jar's manifest keeps the jars from overwriting one another's manifest
            // in the class folder. Other duplicate entries are overwritten, so the last jar
            // unpacked wins.
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path out = dest.resolve(e.getName());
            Files.createDirectories(out.getParent());
            Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing folder yields an empty list, so either AAR folder may be absent. Sorting fixes
        // the order of unpacking and of the -S folders.
        if (!Files.isDirectory(dir)) return List.of();
        try (var s = Files.list(dir)) { return s.filter(f -> f.toString().endsWith(".aar")).sorted().toList(); }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse order deletes children before their parent folders, which must be empty to be
        // deleted.
        try (var s = Files.walk(p)) { for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f); }
    }
}
