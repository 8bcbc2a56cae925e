/*
 * The project's Android build step, run by Maven (exec) before javac: Maven puts no AAR on a class
 * path and has no aapt of its own.
 *   java build/AndroidResources.java <target dir> <framework-res.apk>
 * 1. unzips each AAR that Maven copied to target/aars, and puts the classes of its classes.jar and
 *    libs/*.jar into target/classes (test-scope AARs into target/test-classes);
 * 2. merges the uses-permission and application entries of the AARs' manifests into the app's;
 * 3. has Debian's aapt make the app's R, R.txt and the resource package, then writes each
 *    library's R from the names in its own R.txt with the app's values;
 * 4. tells Robolectric where the merged manifest and the resource package are.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AndroidResources {
    /**
     * Package that replaces ${applicationId} in the merged manifest and that Robolectric gets as
     * android_custom_package. Because it is in OWN_R, no library R is ever written over the R that
     * aapt makes for the app.
     */
    static final String APP_PACKAGE = "pelteren.fragtsich";
    /** androidx.cardview.R is the project's own source and keeps its numbers. */
    static final Set<String> OWN_R = Set.of(APP_PACKAGE, "androidx.cardview");

    /**
     * The steps must run in this order. aapt reads the merged manifest through -M, writeLibraryR
     * reads the R.txt that aapt writes, and the test properties name files made by the earlier
     * steps. args[0] is the target directory and args[1] is the framework resource package handed
     * to aapt with -I.
     */
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        Path base = target.getParent();
        // Main and test AARs share target/aar. mainNames holds the directory names, which are the
        // file names without .aar, so the test pass skips an AAR the main pass already unpacked,
        // and its classes stay in target/classes only. Only the main list goes on to the manifest,
        // aapt and library R steps; the test pass's list is dropped.
        List<Path> aars = unpack(target.resolve("aars/main"), target.resolve("aar"), target.resolve("classes"), Set.of());
        Set<String> mainNames = aars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        unpack(target.resolve("aars/test"), target.resolve("aar"), target.resolve("test-classes"), mainNames);

        Path manifest = target.resolve("AndroidManifest.xml");
        mergeManifests(base.resolve("src/main/AndroidManifest.xml"), aars, manifest);

        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // --auto-add-overlay lets each further -S directory add resources the app lacks, not just
        // override existing ones. -F writes the resource package that Robolectric is later pointed
        // at, and --output-text-symbols puts R.txt in the target directory for writeLibraryR.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", frameworkRes, "-J", rDir.toString(),
                "-F", target.resolve("resources.ap_").toString(), "--output-text-symbols", target.toString(),
                "-S", base.resolve("src/main/res").toString()));
        // material's resources come first after the app's, as they override parts of appcompat
        aars.sort(Comparator.comparing(p -> p.getFileName().toString().startsWith("material-") ? 0 : 1));
        // List.sort is stable, so the AARs other than material keep the name order that unpack
        // gave them. An AAR without a res folder adds no -S.
        for (Path aar : aars) {
            if (Files.isDirectory(aar.resolve("res"))) {
                cmd.add("-S");
                cmd.add(aar.resolve("res").toString());
            }
        }
        // inheritIO sends aapt's messages to the build's own output. A non-zero exit throws before
        // any library R or the test properties are written.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        writeLibraryR(target.resolve("R.txt"), aars, rDir);

        // Robolectric reads com/android/tools/test_config.properties from the test class path. Its
        // three keys give the merged manifest, the resource package and the package of the app's
        // R.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk="
                + target.resolve("resources.ap_") + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
    }

    /** Unzips each AAR once, mends what aapt v1 rejects in its resources, and copies its classes. */
    static List<Path> unpack(Path from, Path to, Path classes, Set<String> skip) throws IOException {
        List<Path> result = new ArrayList<>();
        if (!Files.isDirectory(from)) {
            return result;
        }
        try (Stream<Path> files = Files.list(from)) {
            for (Path aar : files.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList())) {
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                if (skip.contains(name)) {
                    continue;
                }
                Path dir = to.resolve(name);
                result.add(dir);
                // While the classes directory exists, a directory with a .done marker is reused
                // without unzipping and still added to result. The marker is created only after
                // the jars are copied and the resources mended, so a run that stopped midway
                // unpacks that AAR again.
                if (Files.exists(dir.resolve(".done")) && Files.isDirectory(classes)) {
                    continue;
                }
                unzip(Files.newInputStream(aar), dir, null);
                try (Stream<Path> jars = Files.walk(dir)) {
                    for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList())) {
                        unzip(Files.newInputStream(jar), classes, "META-INF/");
                    }
                }
                mendResources(dir.resolve("res"));
                Files.createFile(dir.resolve(".done"));
            }
        }
        return result;
    }

    static void unzip(InputStream in, Path dir, String skipPrefix) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory() || (skipPrefix != null && e.getName().startsWith(skipPrefix))) {
                    continue;
                }
                Path out = dir.resolve(e.getName()).normalize();
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Matches an empty id declaration such as <id name="x"/> or <id name="x"></id> and captures
     * its name; it is rewritten as <item type="id" name="x"/>. ANDROID_ATTR matches one whole
     * opening attr tag whose name starts with android:, because [^>]* cannot run past the tag's
     * end.
     */
    static final Pattern ID_ITEM = Pattern.compile("<id name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    static final Pattern ANDROID_ATTR = Pattern.compile("<attr[^>]*name=\"android:[^>]*>");

    static void mendResources(Path res) throws IOException {
        if (!Files.isDirectory(res)) {
            return;
        }
        try (Stream<Path> files = Files.walk(res)) {
            for (Path xml : files.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String text = Files.readString(xml, StandardCharsets.UTF_8);
                String folder = xml.getParent().getFileName().toString();
                String mended = ID_ITEM.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>");
                Matcher m = ANDROID_ATTR.matcher(mended);
                StringBuilder sb = new StringBuilder();
                // Inside each matched tag only, every space-led format attribute is removed: <attr
                // name="android:textSize" format="dimension"/> becomes <attr
                // name="android:textSize"/>. quoteReplacement keeps any $ or backslash in the tag
                // literal.
                while (m.find()) {
                    m.appendReplacement(sb, Matcher.quoteReplacement(m.group().replaceAll(" format=\"[^\"]*\"", "")));
                }
                m.appendTail(sb);
                mended = sb.toString();
                // Only in folders whose name starts with layout, such as layout-land, every "@id/
                // reference becomes "@+id/, so aapt defines the id where the layout uses it.
                if (folder.startsWith("layout")) {
                    mended = mended.replace("\"@id/", "\"@+id/");
                }
                if (!mended.equals(text)) {
                    Files.writeString(xml, mended, StandardCharsets.UTF_8);
                }
            }
        }
    }

    /**
     * names first gathers android:name of each top-level element of the app manifest and of each
     * child of its application element, so a name the app declares itself is never taken from a
     * library. getAttribute gives an empty string where the attribute is missing, so all nameless
     * elements share one entry. components holds only elements copied from libraries, keyed by
     * name.
     */
    static void mergeManifests(Path appManifest, List<Path> aars, Path out) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document app = factory.newDocumentBuilder().parse(appManifest.toFile());
        Element application = (Element) app.getElementsByTagName("application").item(0);
        Set<String> names = new HashSet<>();
        Map<String, Element> components = new HashMap<>();
        for (Node n = app.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                names.add(((Element) n).getAttribute("android:name"));
            }
        }
        for (Node n = application.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                names.add(((Element) n).getAttribute("android:name"));
            }
        }
        for (Path aar : aars) {
            Path libManifest = aar.resolve("AndroidManifest.xml");
            if (!Files.exists(libManifest)) {
                continue;
            }
            Document lib = factory.newDocumentBuilder().parse(libManifest.toFile());
            for (Node n = lib.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                // A library permission is inserted before the app's application element only if
                // names.add accepts its name, so each permission appears once however many
                // libraries repeat it.
                if (n instanceof Element && n.getNodeName().equals("uses-permission") && names.add(((Element) n).getAttribute("android:name"))) {
                    app.getDocumentElement().insertBefore(app.importNode(n, true), application);
                }
            }
            NodeList libApplication = lib.getElementsByTagName("application");
            for (Node n = libApplication.getLength() == 0 ? null : libApplication.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) {
                    continue;
                }
                String name = ((Element) n).getAttribute("android:name");
                // A component the app declares itself is not in components, and its name is
                // already in names, so both branches skip it and library children for it are
                // dropped.
                if (components.containsKey(name)) {
                    // several libraries declare one service (Firebase's ComponentDiscoveryService): join their meta-data
                    for (Node child = n.getFirstChild(); child != null; child = child.getNextSibling()) {
                        components.get(name).appendChild(app.importNode(child, true));
                    }
                } else if (names.add(name)) {
                    components.put(name, (Element) application.appendChild(app.importNode(n, true)));
                }
            }
        }
        StringWriter text = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(app), new StreamResult(text));
        Files.writeString(out, text.toString().replace("${applicationId}", APP_PACKAGE), StandardCharsets.UTF_8);
    }

    /** Each library's R lists the names of its own R.txt, with the values aapt gave the app. */
    static void writeLibraryR(Path appSymbols, List<Path> aars, Path rDir) throws Exception {
        // Each R.txt line holds type, class, name and value separated by spaces, and the limit of
        // 4 keeps an array's spaces inside the value: "int[] styleable Foo { 0x1, 0x2 }" gives
        // parts[3] "{ 0x1, 0x2 }". The map is keyed by class and name, such as "id foo", and every
        // line needs at least three fields.
        Map<String, String[]> values = new HashMap<>();
        for (String line : Files.readAllLines(appSymbols)) {
            String[] parts = line.split(" ", 4);
            values.put(parts[1] + " " + parts[2], parts);
        }
        for (Path aar : aars) {
            Path symbols = aar.resolve("R.txt");
            if (!Files.exists(symbols) || Files.size(symbols) == 0) {
                continue;
            }
            String pkg = manifestPackage(aar.resolve("AndroidManifest.xml"));
            // Packages in OWN_R are skipped, so neither the R that aapt wrote for the app nor the
            // project's own R source is replaced.
            if (OWN_R.contains(pkg)) {
                continue;
            }
            Map<String, StringBuilder> classes = new TreeMap<>();
            for (String line : Files.readAllLines(symbols)) {
                String[] parts = line.split(" ", 4);
                // A name missing from the app's R.txt is left out. Type and value come from the
                // app's line, so each field matches what aapt assigned.
                String[] app = values.get(parts[1] + " " + parts[2]);
                if (app == null) {
                    continue;
                }
                // Array values lose their braces and outer spaces and are wrapped again, so
                // "{0x1,0x2}" becomes "{ 0x1,0x2 }" and an empty "{ }" becomes "{  }"; both are
                // valid Java initialisers.
                String value = app[0].equals("int[]") ? "{ " + app[3].replaceAll("[{}]", "").trim() + " }" : app[3];
                classes.computeIfAbsent(parts[1], k -> new StringBuilder())
                        .append("        public static ").append(app[0]).append(' ').append(parts[2]).append(" = ").append(value).append(";\n");
            }
            StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            classes.forEach((type, fields) -> java.append("    public static final class ").append(type).append(" {\n").append(fields).append("    }\n"));
            java.append("}\n");
            Path file = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java.toString());
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : "";
    }
}
