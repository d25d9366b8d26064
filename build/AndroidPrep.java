/*
 * Prepares an Android app's classes and resources for a plain Maven build. On a fresh run main()
 * unpacks each listed AAR, writes rewritten copies of the main AARs' resources, runs aapt once
 * over app and library resources, then patches and adds R sources and writes the test
 * configuration. unpack() passes each jar to copyJar(), which uses utf8Constants() to record the
 * packages whose R classes the bytecode names. It passes each XML file to values() or otherXml(),
 * which record android attributes the framework lacks. frameworkAttrs must be loaded before any
 * rewriting, and the two recorded sets are saved in a stamp file so later runs can skip unpacking.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.function.Consumer;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by exec-maven-plugin in generate-sources (see pom.xml):
 *   java build/AndroidPrep.java TARGET_DIR FRAMEWORK_RES_APK
 * Reads the AAR lists that dependency:build-classpath wrote (TARGET/android/aars-main.txt, aars-all.txt), then
 *  1. copies each AAR's classes.jar and libs/*.jar content into target/classes (test-only AARs: target/test-classes);
 *  2. writes a copy of each library's res/ under target/android/res, rewritten so that Debian's aapt v1 (API 29
 *     framework) accepts it: @macro expanded, <id> as <item type="id">, no format on android: attr references,
 *     @id/ as @+id/ in layouts and other XML, no -vNN dirs above 29, fraction dimens as <item>, and android: attrs
 *     the API 29 framework lacks turned into local attrs android_X in styleables (dropped from styles and XML);
 *  3. runs one aapt package: src/main/res first (it wins), then the libraries, -F target/android/resources.ap_,
 *     R.java into target/generated-sources/aapt;
 *  4. makes the app R's nested classes non-final (ids stay final constants) and writes, for each package whose
 *     library classes use R, a small R whose nested classes extend the app's;
 *  5. writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
 */
public class AndroidPrep {
    /**
     * Resource directories qualified -vNN above this level are dropped, to match the framework
     * resources aapt links against.
     */
    static final int MAX_API = 29;
    /**
     * Matches the internal name of an R nested class as a whole string: "androidx/core/R$id" gives
     * group 1 "androidx/core", while a descriptor such as "Landroidx/core/R$id;" fails the
     * whole-string match used in copyJar.
     */
    static final Pattern R_CLASS = Pattern.compile("([\\w/]+)/R\\$(\\w+)");
    /**
     * Attribute names the framework APK defines, filled once in main before any XML is rewritten;
     * values() and otherXml() read it.
     */
    static Set<String> frameworkAttrs;
    /**
     * Unknown android attribute names found while rewriting, kept sorted so the stamp file and the
     * generated attrs.xml list them in a stable order.
     */
    static final Set<String> localAttrs = new TreeSet<>();
    /**
     * Packages whose R classes library bytecode refers to; filled by copyJar on a fresh run, or
     * read back from the stamp otherwise.
     */
    static final Set<String> rPackages = new TreeSet<>();

    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]).toAbsolutePath(), framework = Path.of(args[1]);
        // The working directory is taken as the project root, and every src/ and build/ path below
        // resolves against it.
        Path base = Path.of("").toAbsolutePath(), work = target.resolve("android");
        Path manifest = base.resolve("src/main/AndroidManifest.xml"), appRes = base.resolve("src/main/res");
        Path gen = target.resolve("generated-sources/aapt"), apk = work.resolve("resources.ap_");
        if (!Files.isRegularFile(manifest)) fail("missing " + manifest);
        if (!Files.isRegularFile(framework)) fail("missing " + framework + ": apt-get install -y aapt android-framework-res");
        frameworkAttrs = frameworkAttrs(framework);

        List<String> mainAars = aarList(work.resolve("aars-main.txt")), allAars = aarList(work.resolve("aars-all.txt"));
        // Steps 1-2 depend only on the AAR lists and this file: done once per target/ (mvn clean redoes them)
        Path stamp = work.resolve("unpacked.stamp"), self = base.resolve("build/AndroidPrep.java");
        // The cache key is three lines: the two AAR lists in List.toString form and this script's
        // modification time, so adding an AAR or editing the script redoes unpacking.
        String key = mainAars + "\n" + allAars + "\n" + Files.getLastModifiedTime(self) + "\n";
        List<String> cached = Files.exists(stamp) ? Files.readAllLines(stamp) : List.of();
        // Unpacking is redone when the stamp does not begin with the current key, or when either
        // class output directory is gone, since the jar contents live there.
        boolean fresh = !String.join("\n", cached).startsWith(key) || !Files.isDirectory(target.resolve("classes"))
                || !Files.isDirectory(target.resolve("test-classes"));
        // Old resource copies are removed on a fresh run, so resources from an AAR that is no
        // longer listed cannot reach aapt.
        if (fresh) deleteTree(work.resolve("res"));
        else {
            // Stamp lines at indexes 3 and 4 hold the space-separated package and attribute sets
            // from the last fresh run; an empty set is an empty line, which isBlank skips.
            for (String w : cached.get(3).split(" ")) if (!w.isBlank()) rPackages.add(w);
            for (String w : cached.get(4).split(" ")) if (!w.isBlank()) localAttrs.add(w);
        }
        // Generated sources are rebuilt on every run, cached or not, so R files of dropped
        // packages disappear.
        deleteTree(gen);
        // --auto-add-overlay lets resources defined only in a later -S directory be added instead
        // of rejected.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString(), "-I", framework.toString(),
                "-J", gen.toString(), "-F", apk.toString()));
        if (Files.isDirectory(appRes)) aapt.addAll(List.of("-S", appRes.toString()));
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) aapt.addAll(List.of("-A", assets.toString()));
        // i counts every AAR, test-only ones included.
        int i = 0;
        for (String aar : allAars) {
            boolean main = mainAars.contains(aar);
            // The two-digit index keeps copies of equally named AARs apart; for example, the
            // fourth AAR /repo/x/core-1.0.aar becomes "03-core-1.0".
            String name = String.format("%02d-%s", i++, Path.of(aar).getFileName().toString().replaceFirst("\\.aar$", ""));
            Path resCopy = work.resolve("res").resolve(name);
            // Test-only AARs get no resource copy, so unpack returns false for them and they add
            // no -S. On a cached run, a main AAR adds its copy only if an earlier run wrote one.
            if (fresh ? unpack(Path.of(aar), target.resolve(main ? "classes" : "test-classes"), main ? resCopy : null)
                    : Files.isDirectory(resCopy)) aapt.addAll(List.of("-S", resCopy.toString()));
        }
        // The stamp is written after the loop because the unpack calls inside it fill rPackages
        // and localAttrs.
        if (fresh) Files.writeString(stamp, key + String.join(" ", rPackages) + "\n" + String.join(" ", localAttrs) + "\n");
        if (!localAttrs.isEmpty()) {  // android attrs unknown to API 29, declared once as local attrs
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            // The broad format lets any value a library gives the renamed attribute parse.
            for (String a : localAttrs) sb.append("  <attr name=\"android_").append(a).append("\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n");
            // This directory goes after all library copies, and its name cannot clash with the
            // numbered ones.
            write(work.resolve("res/zz-android-compat/values/attrs.xml"), sb.append("</resources>\n").toString());
            aapt.addAll(List.of("-S", work.resolve("res/zz-android-compat").toString()));
        }

        Files.createDirectories(gen);
        Process p = new ProcessBuilder(aapt).redirectErrorStream(true).start();
        // The merged output is read to its end before waitFor, so aapt cannot stall on a full
        // pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.err.println(out);
            fail("aapt failed (exit " + p.exitValue() + "); command: " + String.join(" ", aapt));
        }
        for (String line : out.split("\n"))  // warnings about the app's own resources are worth seeing
            if (line.contains(appRes.toString())) System.out.println("aapt: " + line);

        String appPkg = manifestPackage(manifest);
        Path appR = gen.resolve(appPkg.replace('.', '/')).resolve("R.java");
        // Dropping final from the nested classes lets the generated library R classes extend them.
        String r = Files.readString(appR).replace("public static final class ", "public static class ");
        Files.writeString(appR, r);
        List<String> kinds = new ArrayList<>();
        // Runs after the rewrite, so the pattern finds every nested class name, such as attr, id
        // or layout.
        Matcher m = Pattern.compile("public static class (\\w+)").matcher(r);
        while (m.find()) kinds.add(m.group(1));
        rPackages.removeAll(List.of(appPkg, "android", "com.android.internal"));  // those R classes exist already
        for (String pkg : rPackages) {
            StringBuilder sb = new StringBuilder("package " + pkg + ";\n\n/** Generated by build/AndroidPrep.java. */\npublic final class R {\n");
            // For package androidx.core and kind id this emits a final class id extending the app
            // package's R.id. Field lookups on the library's R$id then reach the app's fields
            // through the superclass.
            for (String k : kinds) sb.append("  public static final class ").append(k).append(" extends ").append(appPkg).append(".R.").append(k).append(" {}\n");
            write(gen.resolve(pkg.replace('.', '/')).resolve("R.java"), sb.append("}\n").toString());
        }

        // esc quotes backslashes and colons, which the properties format would otherwise read as
        // escapes or separators.
        write(target.resolve("test-classes/com/android/tools/test_config.properties"),
                "android_resource_apk=" + esc(apk) + "\nandroid_merged_manifest=" + esc(manifest)
                        + "\nandroid_custom_package=" + appPkg + "\n");
        System.out.println("AndroidPrep: " + allAars.size() + " AARs, R for " + appPkg + " + " + rPackages.size()
                + " library packages, " + localAttrs.size() + " local android_ attrs, " + target.relativize(apk));
    }

    /** Copies the AAR's jars' content into classesDir; writes the rewritten res/ into resCopy (if not null). True if res were written. */
    static boolean unpack(Path aar, Path classesDir, Path resCopy) throws IOException {
        // Sorted by path, so macros are collected and files written in a stable order.
        Map<String, byte[]> res = new TreeMap<>();
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // Only the top-level classes.jar and jars directly under libs/ are merged; other
                // jar entries are ignored.
                if (n.equals("classes.jar") || n.matches("libs/[^/]+\\.jar")) {
                    try (InputStream in = zip.getInputStream(e)) { copyJar(in, classesDir); }
                } else if (resCopy != null && n.startsWith("res/")) {
                    // Keys drop the "res/" prefix, so "res/values/values.xml" becomes
                    // "values/values.xml".
                    try (InputStream in = zip.getInputStream(e)) { res.put(n.substring(4), in.readAllBytes()); }
                }
            }
        }
        // With resCopy null nothing was collected, so test-only AARs return here.
        if (res.isEmpty()) return false;
        Map<String, String> macros = new HashMap<>();
        // DOTALL lets a macro body span lines. Trailing whitespace is part of the match, so
        // removing a definition leaves no blank line.
        Pattern macro = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>\\s*", Pattern.DOTALL);
        // Macros from every values directory share one map; for a repeated name, the directory
        // later in path order wins.
        for (Map.Entry<String, byte[]> e : res.entrySet())
            if (e.getKey().startsWith("values")) {
                Matcher m = macro.matcher(new String(e.getValue(), StandardCharsets.UTF_8));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        for (Map.Entry<String, byte[]> e : res.entrySet()) {
            // dir is the first path segment, for example "layout-v21" for "layout-v21/main.xml".
            String path = e.getKey(), dir = path.substring(0, path.indexOf('/'));
            Matcher v = Pattern.compile("-v(\\d+)(-|$)").matcher(dir);
            // "values-v31" and "values-night-v30" are skipped, while "drawable-v24" is kept.
            if (v.find() && Integer.parseInt(v.group(1)) > MAX_API) continue;
            Path dest = resCopy.resolve(path);
            // Non-XML files such as images are copied byte for byte.
            if (!path.endsWith(".xml")) { write(dest, e.getValue()); continue; }
            String s = new String(e.getValue(), StandardCharsets.UTF_8);
            // Definitions are removed from the file first, then the references are expanded below.
            s = macro.matcher(s).replaceAll("");
            for (int round = 0; round < 5 && s.contains("@macro/"); round++)  // macros may name macros
                s = replace(s, Pattern.compile("@macro/(\\w+)"), m -> macros.getOrDefault(m.group(1), m.group()));
            // Files in values directories get the resource-table rewrites; all other XML gets the
            // attribute rewrites.
            write(dest, dir.startsWith("values") ? values(s) : otherXml(s));
        }
        return true;
    }

    static String values(String s) {
        // Both <id name="a"/> and <id name="a"></id> become <item name="a" type="id"/>.
        s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)", "<item name=\"$1\" type=\"id\"/>");
        // Only a dimen whose text ends in %, such as "50%", becomes an item, which takes a
        // fraction value.
        s = s.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
        // For an attr named android:X, a known X stays as a reference; an unknown X is renamed
        // android_X and recorded for the generated attrs.xml.
        s = replace(s, Pattern.compile("<attr\\b[^>]*\\sname=\"android:(\\w+)\"[^>]*>"), m -> {
            String tag = m.group().replaceAll("\\s+format=\"[^\"]*\"", "");  // a reference, not a definition
            if (frameworkAttrs.contains(m.group(1))) return tag;
            localAttrs.add(m.group(1));
            return tag.replace("\"android:", "\"android_");
        });
        // A style item naming an unknown android attribute is dropped entirely; the lazy match
        // ends at the first closing </item>.
        s = replace(s, Pattern.compile("<item\\s+name=\"android:(\\w+)\"[^>]*?(/>|>.*?</item>)", Pattern.DOTALL),
                m -> frameworkAttrs.contains(m.group(1)) ? m.group() : "");
        return s;
    }

    static String otherXml(String s) {
        // Turning references into definitions lets aapt accept an id that a file names only in a
        // reference.
        s = s.replace("\"@id/", "\"@+id/");
        // The match includes the leading whitespace, so dropping an unknown android attribute
        // leaves no double space; known ones stay unchanged.
        return replace(s, Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\""),
                m -> frameworkAttrs.contains(m.group(1)) ? m.group() : "");
    }

    /** Extracts a jar's entries into dir (no manifest, signatures or module-info); notes the packages whose R it uses. */
    static void copyJar(InputStream jar, Path dir) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // Manifests, signature files and module descriptors are left out because many jars
            // land in one directory; entries whose name contains ".." are skipped.
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")
                    || n.endsWith("module-info.class") || n.contains("..")) continue;
            byte[] b = zin.readAllBytes();
            // Only class files are scanned, since their constant pools name every class the code
            // refers to.
            if (n.endsWith(".class")) utf8Constants(b, c -> {
                Matcher m = R_CLASS.matcher(c);
                // For example, "androidx/core/R$string" records "androidx.core".
                if (m.matches()) rPackages.add(m.group(1).replace('/', '.'));
            });
            // A later jar's entry with the same name overwrites an earlier one.
            write(dir.resolve(n), b);
        }
    }

    /** Calls out with each CONSTANT_Utf8 of a class file's constant pool. */
    static void utf8Constants(byte[] b, Consumer<String> out) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        // Data that does not start with the class-file magic number is ignored.
        if (in.readInt() != 0xCAFEBABE) return;
        // Skips the minor and major version.
        in.skipBytes(4);
        // The count is one more than the number of slots, which run from 1 to n-1.
        int n = in.readUnsignedShort();
        for (int i = 1; i < n; i++) {
            int tag = in.readUnsignedByte();
            switch (tag) {
                // readUTF reads a two-byte length followed by modified UTF-8, which is how class
                // files encode these constants.
                case 1 -> out.accept(in.readUTF());
                // Class, String, MethodType, Module and Package entries hold one two-byte index.
                case 7, 8, 16, 19, 20 -> in.skipBytes(2);
                // A MethodHandle holds a one-byte kind plus a two-byte index.
                case 15 -> in.skipBytes(3);
                case 3, 4, 9, 10, 11, 12, 17, 18 -> in.skipBytes(4);
                // Long and Double entries fill two slots, so the index skips one.
                case 5, 6 -> { in.skipBytes(8); i++; }
                // An unknown tag ends the scan, because the sizes of later entries cannot be
                // known.
                default -> throw new IOException("bad constant pool tag " + tag);
            }
        }
    }

    static Set<String> frameworkAttrs(Path framework) throws Exception {
        Process p = new ProcessBuilder("aapt", "dump", "resources", framework.toString()).redirectErrorStream(true).start();
        Set<String> attrs = new HashSet<>();
        // Collects X from every " android:attr/X:" in the dump.
        Matcher m = Pattern.compile(" android:attr/(\\w+):").matcher(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) attrs.add(m.group(1));
        // An empty set also counts as failure, since every attribute would otherwise be treated as
        // unknown.
        if (p.waitFor() != 0 || attrs.isEmpty()) fail("aapt dump resources " + framework + " failed");
        return attrs;
    }

    static String manifestPackage(Path manifest) throws IOException {
        // Reads package from the first manifest tag, even when the tag spans several lines.
        Matcher m = Pattern.compile("<manifest\\b[^>]*?\\spackage=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) fail(manifest + " has no package=\"...\" attribute (aapt needs it)");
        return m.group(1);
    }

    static List<String> aarList(Path file) throws IOException {
        if (!Files.exists(file)) fail("missing " + file + " (written by dependency:build-classpath in initialize)");
        List<String> list = new ArrayList<>();
        // The file holds paths joined by the platform path separator, so "a.aar:b.aar" on Unix
        // gives two entries; an empty file gives an empty list.
        for (String s : Files.readString(file).trim().split(File.pathSeparator)) if (!s.isBlank()) list.add(s.trim());
        return list;
    }

    static String replace(String s, Pattern p, java.util.function.Function<MatchResult, String> f) {
        // quoteReplacement keeps $ and backslashes in the produced text literal, for example a
        // macro body containing "$1".
        return p.matcher(s).replaceAll(m -> Matcher.quoteReplacement(f.apply(m)));
    }

    /**
     * For example, C:\x becomes C\:\\x.
     */
    static String esc(Path p) { return p.toString().replace("\\", "\\\\").replace(":", "\\:"); }

    static void write(Path p, String s) throws IOException { write(p, s.getBytes(StandardCharsets.UTF_8)); }

    static void write(Path p, byte[] b) throws IOException {
        // Parent directories are created on demand, so callers never prepare them.
        Files.createDirectories(p.getParent());
        Files.write(p, b);
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var s = Files.walk(p)) {
            // Reverse order puts each path before its parent, so files are deleted before the
            // directories that hold them.
            for (Path q : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(q);
        }
    }

    static void fail(String msg) {
        System.err.println("AndroidPrep: " + msg);
        // Status 1 stops the build, and callers rely on fail never returning.
        System.exit(1);
    }
}
