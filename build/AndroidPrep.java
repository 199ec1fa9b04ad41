/*
 * Unpacks the AAR dependencies into a cache under out, merges their class files into the compile
 * or test classes folder, copies and rewrites their resources, then calls the aapt executable and
 * writes generated sources and a Robolectric config. main calls the steps in a fixed order:
 * dropRedeclaredAttrs edits the copied resources that runAapt then compiles, and writeLibraryR
 * reads the R.txt that aapt leaves in out. Stamp files built from each AAR's size, modification
 * time and classes folder let a rerun skip AARs that have not changed. copyIfChanged leaves
 * generated files that are byte-identical untouched. The static arg map is filled once from the
 * arguments and read by every step.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build (run by exec-maven-plugin in generate-sources, as a single-file program):
 * 1. unpacks each AAR copied by maven-dependency-plugin; an AAR still written against the Support Library
 *    is first rewritten to AndroidX by Jetifier, as the Android Gradle plugin does;
 * 2. puts each AAR's classes.jar and libs/*.jar into the classes folder, where javac, kotlinc and surefire see them;
 * 3. copies each AAR's res/ and rewrites the few aapt2-only forms that Debian's aapt (v1) rejects;
 * 4. runs aapt: R.java for the app, R.txt, and the resource apk that Robolectric reads;
 * 5. writes an R class for each library package, holding that library's names with the app's ids;
 * 6. writes com/android/tools/test_config.properties, by which Robolectric finds the manifest and resources.
 */
public class AndroidPrep {
    /**
     * Program arguments, keyed by the text before the first '='. main fills it before any other
     * method runs, and runAapt and writeLibraryR read it.
     */
    static Map<String, String> arg = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // Each argument must contain '=', because without one indexOf gives -1 and substring
        // throws. Only the first '=' splits, so include=a=b maps include to a=b.
        for (String a : args) { int i = a.indexOf('='); arg.put(a.substring(0, i), a.substring(i + 1)); }
        Path out = Paths.get(arg.get("out"));
        Files.createDirectories(out);
        List<Path> resDirs = new ArrayList<>();
        // Maps each library package to that library's R.txt. As a TreeMap it writes R classes in
        // package order, and a later AAR with the same package replaces the earlier entry.
        Map<String, Path> libRTxt = new TreeMap<>();
        // Main AARs come first, so their resource folders come before the test AARs' folders in
        // resDirs.
        for (String kind : new String[] {"aars", "testAars"}) {
            Path dir = Paths.get(arg.get(kind));
            // A missing folder for either kind is skipped, for example when there are no test
            // AARs.
            if (!Files.isDirectory(dir)) continue;
            Path classes = Paths.get(arg.get(kind.equals("aars") ? "classes" : "testClasses"));
            List<Path> aars;
            // Sorted by file name, so resDirs has the same order on every run. That order decides
            // which AAR counts as the first to declare an attr.
            try (Stream<Path> s = Files.list(dir)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
            for (Path aar : aars) {
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path target = out.resolve("aar").resolve(name);
                Path stamp = target.resolve(".stamp");
                // Signature of this unpack, for example 4096:1000:/p/target/classes. It includes
                // the classes folder, so a new destination also forces a new unpack.
                String sig = Files.size(aar) + ":" + Files.getLastModifiedTime(aar).toMillis() + ":" + classes;
                // Unpacks again when there is no stamp, when the AAR or the classes folder
                // changed, or when the marker in the classes folder is gone, as after that folder
                // was cleaned while out survived.
                if (!Files.exists(stamp) || !Files.readString(stamp).equals(sig) || !Files.exists(classes.resolve(".aar-" + name))) {
                    // Clears the old unpack so that files a newer AAR dropped do not linger.
                    deleteTree(target);
                    // A jetified copy goes to out/jetified under the AAR's own file name. The
                    // original AAR is unzipped when no rewrite is needed.
                    Path src = needsJetifier(aar) ? jetify(aar, out.resolve("jetified").resolve(aar.getFileName())) : aar;
                    unzip(src, target);
                    Files.createDirectories(classes);
                    // Every AAR of this kind unzips into one shared folder, so a class found in
                    // two AARs ends up as the one unzipped last.
                    if (Files.exists(target.resolve("classes.jar"))) unzip(target.resolve("classes.jar"), classes);
                    Path libs = target.resolve("libs");
                    if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
                        for (Path j : s.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList())) unzip(j, classes);
                    }
                    // Marker and stamp carry the same signature. A crash between the two writes
                    // only causes one more unpack on the next run.
                    Files.writeString(classes.resolve(".aar-" + name), sig);
                    Files.writeString(stamp, sig);
                }
                Path res = target.resolve("res");
                // An AAR with a missing or empty res/ adds no folder for aapt.
                if (Files.isDirectory(res) && hasFiles(res)) {
                    Path fixed = out.resolve("aar-res").resolve(name);
                    // The fixed copy is redone only when its stamp differs from the unpack stamp,
                    // which happens after each fresh unpack.
                    if (!Files.exists(fixed.resolve(".stamp")) || !Files.readString(fixed.resolve(".stamp")).equals(Files.readString(stamp))) {
                        deleteTree(fixed);
                        copyRes(res, fixed);
                        Files.writeString(fixed.resolve(".stamp"), Files.readString(stamp));
                    }
                    resDirs.add(fixed);
                }
                Path rtxt = target.resolve("R.txt");
                // An AAR whose manifest has no package attribute is keyed by the empty string.
                if (Files.exists(rtxt) && Files.size(rtxt) > 0) libRTxt.put(manifestPackage(target.resolve("AndroidManifest.xml")), rtxt);
            }
        }
        // Must run before runAapt, because it edits the copied values files in place.
        dropRedeclaredAttrs(resDirs);
        runAapt(out, resDirs);
        // Must follow runAapt, because aapt writes out/R.txt through --output-text-symbols.
        writeLibraryR(out.resolve("R.txt"), libRTxt, Paths.get(arg.get("gen")));
        Path cfg = Paths.get(arg.get("testClasses")).resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Properties p = new Properties();
        p.setProperty("android_merged_manifest", Paths.get(arg.get("manifest")).toAbsolutePath().toString());
        p.setProperty("android_resource_apk", out.resolve("resources.ap_").toAbsolutePath().toString());
        p.setProperty("android_custom_package", manifestPackage(Paths.get(arg.get("manifest"))));
        // Rewritten on every run with absolute paths, so the tests find the files from any working
        // directory.
        try (Writer w = Files.newBufferedWriter(cfg)) { p.store(w, "written by build/AndroidPrep.java"); }
    }

    /** An AAR whose classes still name the Support Library or android.arch. */
    static boolean needsJetifier(Path aar) throws IOException {
        // Artifacts whose file name starts with androidx. are taken as AndroidX already and are
        // never scanned.
        if (aar.getFileName().toString().startsWith("androidx.")) return false;
        try (ZipFile z = new ZipFile(aar.toFile())) {
            ZipEntry e = z.getEntry("classes.jar");
            if (e == null) return false;
            byte[] jar = z.getInputStream(e).readAllBytes();
            // ISO-8859-1 maps each byte to one char, so bytes can be searched as text without
            // decoding errors. Zip entry names are stored uncompressed, so this quick scan finds a
            // jar whose own classes sit under those packages.
            String s = new String(jar, StandardCharsets.ISO_8859_1);
            if (s.contains("android/support/") || s.contains("android/arch/")) return true;
            // Otherwise each class is decompressed and searched, which finds references made from
            // code in other packages.
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
                for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                    if (!c.getName().endsWith(".class")) continue;
                    String cls = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
                    if (cls.contains("android/support/") || cls.contains("android/arch/")) return true;
                }
            }
        }
        return false;
    }

    /**
     * Rewrites aar into to with Jetifier's default config and returns to, so main unzips the
     * result like any other AAR.
     */
    static Path jetify(Path aar, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.deleteIfExists(to);
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null);
        processor.transform2(Set.of(new FileMapping(aar.toFile(), to.toFile())), true, false);
        return to;
    }

    static void runAapt(Path out, List<Path> resDirs) throws Exception {
        Path rTmp = out.resolve("r-tmp");
        // The scratch folder starts empty, so R files of packages that are gone are never copied
        // into gen.
        deleteTree(rTmp);
        Files.createDirectories(rTmp);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", arg.get("manifest")));
        // Each comma-separated entry becomes its own -I, so a.jar,b.jar gives -I a.jar -I b.jar.
        for (String inc : arg.get("include").split(",")) { cmd.add("-I"); cmd.add(inc); }
        // The app's res and assets folders are optional, and a missing one is left off the
        // command.
        if (Files.isDirectory(Paths.get(arg.get("res")))) { cmd.add("-S"); cmd.add(arg.get("res")); }
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(Paths.get(arg.get("assets")))) { cmd.add("-A"); cmd.add(arg.get("assets")); }
        cmd.addAll(List.of("--output-text-symbols", out.toString(), "-J", rTmp.toString(),
                "-F", out.resolve("resources.ap_").toString()));
        // stdout and stderr both go to aapt.log, so the process cannot stall on a full pipe while
        // waitFor waits.
        Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.resolve("aapt.log").toFile()).start();
        if (pr.waitFor() != 0) {
            for (String l : Files.readAllLines(out.resolve("aapt.log")))
                if (l.contains("rror") && !l.contains("ResTable_typeSpec")) System.err.println(l);
            throw new IllegalStateException("aapt failed; see " + out.resolve("aapt.log"));
        }
        try (Stream<Path> s = Files.walk(rTmp)) {
            // Copies into gen only the files whose bytes changed, so an unchanged R.java keeps its
            // timestamp.
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList()))
                copyIfChanged(f, Paths.get(arg.get("gen")).resolve(rTmp.relativize(f)));
        }
    }

    /** R classes of the libraries: each library's own names, with the ids that aapt gave them in the app. */
    static void writeLibraryR(Path appRTxt, Map<String, Path> libs, Path gen) throws IOException {
        Map<String, String> ids = new HashMap<>();
        for (String l : Files.readAllLines(appRTxt)) {
            // A limit of 4 keeps the value whole, because an int[] line carries a brace list with
            // spaces as its fourth field. For example, int string app_name 0x7f0b0001 is keyed as
            // "string app_name".
            String[] f = l.split(" ", 4);
            if (f.length == 4) ids.put(f[1] + " " + f[2], l);
        }
        String appPkg = manifestPackage(Paths.get(arg.get("manifest")));
        for (Map.Entry<String, Path> e : libs.entrySet()) {
            // The app's own package already has the R.java that aapt generated.
            if (e.getKey().equals(appPkg)) continue;
            Map<String, StringBuilder> classes = new TreeMap<>();
            Set<String> seen = new HashSet<>();
            for (String l : Files.readAllLines(e.getValue())) {
                String[] f = l.split(" ", 4);
                // Skips lines with fewer than four fields, and any class and name pair already
                // handled.
                if (f.length < 4 || !seen.add(f[1] + " " + f[2])) continue;
                String app = ids.get(f[1] + " " + f[2]);
                // Names missing from the app's R.txt are left out of the library's R.
                if (app == null) continue;
                String[] a = app.split(" ", 4);
                // Type and value come from the app's line. An int[] value is reduced to one brace
                // pair, so {0x1, 0x2} becomes { 0x1, 0x2 }.
                String value = a[0].equals("int[]") ? "{ " + a[3].replaceAll("[{}]", "").trim() + " }" : a[3];
                classes.computeIfAbsent(f[1], k -> new StringBuilder())
                        .append("    public static ").append(a[0]).append(' ').append(f[2]).append(" = ").append(value).append(";\n");
            }
            StringBuilder sb = new StringBuilder("/* Written by build/AndroidPrep.java from the library's R.txt. */\npackage ")
                    .append(e.getKey()).append(";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> c : classes.entrySet())
                sb.append("  public static final class ").append(c.getKey()).append(" {\n").append(c.getValue()).append("  }\n");
            sb.append("}\n");
            Path target = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            // Writes a temp file and copies only on change, so an unchanged R.java in gen keeps
            // its timestamp.
            Path tmp = Files.createTempFile("R", ".java");
            Files.writeString(tmp, sb.toString());
            copyIfChanged(tmp, target);
            Files.delete(tmp);
        }
    }

    /**
     * Group 1 is the attribute text of an <attr> tag and group 3 its body when the tag is not
     * self-closing. DOTALL lets a body span lines.
     */
    static final Pattern ATTR_DEF = Pattern.compile("<attr\\b([^>]*?)(/>|>(.*?)</attr>)", Pattern.DOTALL);
    /**
     * Whole declare-styleable blocks, used only for their start and end offsets.
     */
    static final Pattern STYLEABLE = Pattern.compile("<declare-styleable\\b.*?</declare-styleable>", Pattern.DOTALL);

    /** An attr that an earlier library already declares (ActionBarSherlock vs appcompat) is only referred to in a later one. */
    static void dropRedeclaredAttrs(List<Path> resDirs) throws IOException {
        // Holds names defined by folders already processed. Names first defined in the current
        // folder collect in mine and join only after that folder, so two files of one folder never
        // strip each other.
        Set<String> declared = new HashSet<>();
        for (Path dir : resDirs) {
            List<Path> files;
            try (Stream<Path> s = Files.walk(dir)) {
                // Searches only XML files that sit directly in a values* folder, such as values or
                // values-v21.
                files = s.filter(p -> p.toString().endsWith(".xml") && p.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList());
            }
            Set<String> mine = new HashSet<>();
            for (Path f : files) {
                String x = Files.readString(f);
                List<int[]> styleables = new ArrayList<>();
                Matcher sm = STYLEABLE.matcher(x);
                while (sm.find()) styleables.add(new int[] {sm.start(), sm.end()});
                StringBuilder out = new StringBuilder();
                Matcher m = ATTR_DEF.matcher(x);
                int last = 0;
                while (m.find()) {
                    Matcher n = Pattern.compile("name=\"([^\"]+)\"").matcher(m.group(1));
                    // Tags without a name, and platform android: attrs, are never touched.
                    if (!n.find() || n.group(1).startsWith("android:")) continue;
                    // A definition has a format or child elements such as enum or flag. A bare
                    // <attr name="x"/> is only a reference and is kept.
                    boolean defines = m.group(1).contains("format=") || (m.group(3) != null && m.group(3).contains("<"));
                    if (!defines) continue;
                    String name = n.group(1);
                    if (!declared.contains(name)) { mine.add(name); continue; }
                    boolean inStyleable = styleables.stream().anyMatch(r -> r[0] < m.start() && m.end() < r[1]);
                    // Inside a styleable the definition shrinks to a reference, so the styleable
                    // keeps its entry. Anywhere else it is removed.
                    out.append(x, last, m.start()).append(inStyleable ? "<attr name=\"" + name + "\"/>" : "");
                    last = m.end();
                }
                // last stays 0 when nothing was replaced, so untouched files are not rewritten.
                if (last > 0) Files.writeString(f, out.append(x.substring(last)).toString());
            }
            declared.addAll(mine);
        }
    }

    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");

    /** Copies a library's res/, rewriting what aapt2 accepts and aapt rejects. */
    static void copyRes(Path res, Path to) throws IOException {
        // Reverse order puts @macro/ab before @macro/a, so replacing the shorter key cannot cut
        // into the longer one.
        Map<String, String> macros = new TreeMap<>(Comparator.reverseOrder());
        // First pass gathers the macros of every XML file, because a macro may be used in a file
        // other than the one that defines it.
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                Matcher m = MACRO.matcher(Files.readString(f));
                while (m.find()) macros.put("@macro/" + m.group(1), m.group(2).trim());
            }
        }
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path t = to.resolve(res.relativize(f).toString());
                Files.createDirectories(t.getParent());
                // Non-XML files, such as images, are copied unchanged.
                if (!f.toString().endsWith(".xml")) { Files.copy(f, t); continue; }
                String x = Files.readString(f);
                boolean values = f.getParent().getFileName().toString().startsWith("values");
                // Removes the macro definitions, then replaces each use with its text.
                x = MACRO.matcher(x).replaceAll("");
                for (Map.Entry<String, String> m : macros.entrySet()) x = x.replace(m.getKey(), m.getValue());
                x = x.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // The two patterns cover both attribute orders. Each drops the format from an
                // android: attr and leaves a plain reference.
                x = x.replaceAll("<attr format=\"[^\"]+\" name=\"(android:[^\"]+)\"\\s*/>", "<attr name=\"$1\"/>");
                x = x.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]+\"\\s*/>", "<attr name=\"$1\"/>");
                // A percentage dimen such as <dimen name="w">50%</dimen> becomes an item of type
                // dimen with format fraction.
                x = x.replaceAll("<dimen name=\"([^\"]+)\">(-?[0-9.]+%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                // Outside values folders, @id/x becomes @+id/x, so aapt creates the id even when
                // no values file declares it.
                if (!values) x = x.replace("\"@id/", "\"@+id/");
                Files.writeString(t, x);
            }
        }
    }

    /**
     * Returns the first package="..." value in the file's text, or the empty string when there is
     * none.
     */
    static String manifestPackage(Path manifest) throws IOException {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : "";
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    /**
     * Entry names are normalized against to, and an entry that would land outside it, such as
     * ../x, is skipped. Existing files are overwritten, so a later archive wins over an earlier
     * one.
     */
    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path t = to.resolve(e.getName()).normalize();
                if (!t.startsWith(to)) continue;
                if (e.isDirectory()) { Files.createDirectories(t); continue; }
                Files.createDirectories(t.getParent());
                Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void copyIfChanged(Path from, Path to) throws IOException {
        // Compares the full contents, and copies only when to is missing or differs.
        if (Files.exists(to) && Arrays.equals(Files.readAllBytes(from), Files.readAllBytes(to))) return;
        Files.createDirectories(to.getParent());
        Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
    }

    static void deleteTree(Path p) throws IOException {
        // A missing path is a no-op. Reverse order deletes each file and subfolder before the
        // folder that contains it.
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
