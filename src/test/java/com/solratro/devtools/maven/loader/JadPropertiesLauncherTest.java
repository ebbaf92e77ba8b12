/*
 * Assembles a runnable app jar in the temporary folder from the Spring Boot loader classes, the
 * classes folder holding JadPropertiesLauncher and FixtureApp, then runs it with java -jar in a
 * child process and checks its combined output. Each test lays out lib jars with libJar, builds
 * the app with an optional dependency list through appJar, then calls run with a working
 * directory. The order matters because appJar copies nested jar bytes at the moment it is called.
 */
package com.solratro.devtools.maven.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.boot.loader.PropertiesLauncher;

/**
 * Runs the launcher as users do: java -jar on an app jar assembled in a temporary folder, in a child process.
 */
public class JadPropertiesLauncherTest {

    /**
     * startsWith compares this text character by character, so its ASCII and full-width commas
     * must both match the launcher's output.
     */
    private static final String MISSING = "程序启动失败,缺少以下依赖，请检查以下依赖是否存在于 lib目录中";

    /**
     * Each line has four comma-separated fields; the tests vary only the first, the jar file name.
     */
    private static final String BOTH = "sum.jar,fixture,sum,1\nshow.jar,fixture,show,1\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startsAppWithDeclaredLibJars() throws Exception {
        libJar("lib/sum.jar", FixtureSum.class);
        libJar("lib/show.jar", FixtureShow.class);
        // FixtureSum in sum.jar turns 2 and 3 into 5 and FixtureShow in show.jar formats it, so
        // both lib jars must be on the class path; trim drops the line ending.
        assertEquals("result=5", run(tmp.getRoot(), appJar(BOTH), "2", "3").trim());
    }

    @Test
    public void missingDeclaredJarsStopTheStart() throws Exception {
        // The lib folder exists but is empty, so both declared jars are absent.
        tmp.newFolder("lib");
        String out = run(tmp.getRoot(), appJar(BOTH), "2", "3");
        assertTrue(out, out.startsWith(MISSING));
        assertTrue(out, out.contains("sum.jar") && out.contains("show.jar"));
        // The app must not have started at all.
        assertFalse(out, out.contains("result="));
    }

    @Test
    public void nestedJarSkippedLinesAndBinFolder() throws Exception {
        // sum.jar is nested in BOOT-INF/lib; lib/sum.jar is no jar, so adding it as well would fail the start.
        File nested = libJar("nested/sum.jar", FixtureSum.class);
        libJar("lib/show.jar", FixtureShow.class);
        Files.write(tmp.getRoot().toPath().resolve("lib/sum.jar"), "not a jar".getBytes(StandardCharsets.UTF_8));
        // Blank lines, a whitespace line, a two-field line and a non-jar name are mixed in; the
        // test passes only if all of them are skipped.
        String list = "\n  \nsum.jar,fixture,sum,1\nshort,line\nnotes.txt,fixture,notes,1\nshow.jar,fixture,show,1\n";
        File app = appJar(list, nested);
        // lib/ is looked up beside the bin folder that the app runs from.
        assertEquals("result=4", run(tmp.newFolder("bin"), app, "4").trim());
    }

    @Test
    public void withoutListNothingIsAddedOrRequired() throws Exception {
        libJar("lib/sum.jar", FixtureSum.class);
        libJar("lib/show.jar", FixtureShow.class);
        // Both jars exist, yet without a list FixtureSum cannot be loaded, and no missing-jar
        // message may appear.
        String out = run(tmp.getRoot(), appJar(null), "2", "3");
        assertTrue(out, out.contains("NoClassDefFoundError"));
        assertFalse(out, out.contains(MISSING));
    }

    private String run(File dir, File app, String... args) throws Exception {
        // Uses the java binary of the JVM running the tests; file.encoding makes the child write
        // UTF-8, matching the decoding below.
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8", "-jar", app.getPath()));
        command.addAll(Arrays.asList(args));
        // stderr is merged so a stack trace such as NoClassDefFoundError appears in the returned
        // text.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // Output is read to end of stream before waiting, so a child that fills the pipe cannot
        // block.
        byte[] out = readAll(process.getInputStream());
        // Only the output is checked, never the exit code.
        assertTrue("child timed out", process.waitFor(60, TimeUnit.SECONDS));
        return new String(out, StandardCharsets.UTF_8);
    }

    /** The app jar: loader and launcher classes at its root, FixtureApp under BOOT-INF/classes. */
    private File appJar(String list, File... nested) throws Exception {
        File app = new File(tmp.getRoot(), "app.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, JadPropertiesLauncher.class.getName());
        // Main-Class is the launcher itself; Start-Class names the app it should start.
        manifest.getMainAttributes().putValue("Start-Class", FixtureApp.class.getName());
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(app), manifest);
             JarFile loader = new JarFile(location(PropertiesLauncher.class).toFile())) {
            for (Enumeration<JarEntry> e = loader.entries(); e.hasMoreElements(); ) {
                JarEntry entry = e.nextElement();
                // JarOutputStream has already written META-INF/MANIFEST.MF, so copying the
                // loader's own manifest would be a duplicate entry.
                if (!entry.getName().startsWith("META-INF/")) {
                    put(out, entry.getName(), readAll(loader.getInputStream(entry)));
                }
            }
            // Folder paths become forward-slash entry names, as jar entries require.
            Path classes = location(JadPropertiesLauncher.class);
            try (Stream<Path> files = Files.walk(classes)) {
                for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    put(out, classes.relativize(f).toString().replace(File.separatorChar, '/'), Files.readAllBytes(f));
                }
            }
            put(out, "BOOT-INF/classes/", new byte[0]);
            putClass(out, "BOOT-INF/classes/", FixtureApp.class);
            // Nested jars are copied by bytes here, so they must be built before appJar is called.
            for (File jar : nested) {
                put(out, "BOOT-INF/lib/" + jar.getName(), Files.readAllBytes(jar.toPath()));
            }
            // null leaves the list out entirely.
            if (list != null) {
                put(out, "META-INF/jadDependencyList.txt", list.getBytes(StandardCharsets.UTF_8));
            }
        }
        return app;
    }

    private File libJar(String name, Class<?> type) throws IOException {
        File jar = new File(tmp.getRoot(), name);
        // Creates lib/ or nested/ when first needed.
        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // One class at the jar root under its package path, such as
            // com/solratro/devtools/maven/loader/FixtureSum.class.
            putClass(out, "", type);
        }
        return jar;
    }

    private static Path location(Class<?> type) throws Exception {
        // toURI decodes escaped characters such as spaces in the path.
        return Paths.get(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    private static void putClass(JarOutputStream out, String prefix, Class<?> type) throws IOException {
        String name = type.getName().replace('.', '/') + ".class";
        // Reads the compiled class bytes through the class's own loader.
        put(out, prefix + name, readAll(type.getClassLoader().getResourceAsStream(name)));
    }

    /** Stored, not deflated: the loader opens nested jars only when they are stored. */
    private static void put(JarOutputStream out, String name, byte[] data) throws IOException {
        // STORED entries need size and CRC set before putNextEntry; for the empty directory entry
        // both are 0.
        JarEntry entry = new JarEntry(name);
        CRC32 crc = new CRC32();
        crc.update(data);
        entry.setMethod(JarEntry.STORED);
        entry.setSize(data.length);
        entry.setCrc(crc.getValue());
        out.putNextEntry(entry);
        out.write(data);
        out.closeEntry();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Stops at end of stream (-1); a zero-byte read cannot occur because the buffer is
            // never empty.
            for (int n; (n = s.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
