// Stand-in launcher part (not a Minecraft class): walks the classpath for the mod's classes and for data/asset files.
package host;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class Scan {
    /** Packages of the stand-in host and of the libraries; classes in them are not the mod's. */
    private static final List<String> HOST_PACKAGES = List.of("host/", "net/minecraft/", "net/neoforged/", "com/mojang/",
            "mezz/", "snownee/", "dan200/", "yalter/");

    private static List<Class<?>> modClasses;

    private Scan() {}

    /** The mod's classes (everything on the classpath outside the host's and libraries' packages) carrying the annotation. */
    public static List<Class<?>> annotated(Class<? extends Annotation> annotation) {
        List<Class<?>> out = new ArrayList<>();
        for (Class<?> c : modClasses()) {
            if (c.isAnnotationPresent(annotation)) out.add(c);
        }
        return out;
    }

    private static synchronized List<Class<?>> modClasses() {
        if (modClasses != null) return modClasses;
        TreeSet<String> names = new TreeSet<>();
        for (Map.Entry<String, URL> e : files("").entrySet()) {
            String path = e.getKey();
            if (!path.endsWith(".class") || path.endsWith("module-info.class") || path.endsWith("package-info.class")) continue;
            if (HOST_PACKAGES.stream().anyMatch(path::startsWith) || !path.contains("/")) continue;
            names.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
        }
        List<Class<?>> classes = new ArrayList<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (String name : names) {
            try {
                classes.add(Class.forName(name, false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                // not loadable here (e.g. an optional integration's class); it carries nothing the host needs
            }
        }
        modClasses = Collections.unmodifiableList(classes);
        return modClasses;
    }

    /**
     * Files under {@code prefix} in the classpath's directories and in the jars that hold a mod (META-INF/neoforge.mods.toml)
     * or data files (the stand-in's own NeoForge data),
     * by path relative to their root; the first root that has a path wins.
     */
    public static Map<String, URL> files(String prefix) {
        Map<String, URL> out = new LinkedHashMap<>();
        for (Path root : classpath()) {
            String entry = root.toString();
            try {
                if (Files.isDirectory(root)) {
                    Path start = root.resolve(prefix);
                    if (!Files.exists(start)) continue;
                    try (Stream<Path> walk = Files.walk(start)) {
                        for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
                            String rel = root.relativize(p).toString().replace(File.separatorChar, '/');
                            out.putIfAbsent(rel, p.toUri().toURL());
                        }
                    }
                } else if (entry.endsWith(".jar") && Files.isRegularFile(root)) {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        if (jar.getEntry("META-INF/neoforge.mods.toml") == null && jar.getEntry("data/") == null) continue;
                        for (JarEntry je : Collections.list(jar.entries())) {
                            if (je.isDirectory() || !je.getName().startsWith(prefix)) continue;
                            out.putIfAbsent(je.getName(), jarUrl(root, je.getName()));
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot scan classpath entry " + entry, e);
            }
        }
        return out;
    }

    /** The classpath entries; a jar that only names others in its manifest's Class-Path (a launcher jar) stands for those. */
    private static List<Path> classpath() {
        List<Path> roots = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            Path root = Path.of(entry);
            roots.add(root);
            if (!entry.endsWith(".jar") || !Files.isRegularFile(root)) continue;
            try (JarFile jar = new JarFile(root.toFile())) {
                var manifest = jar.getManifest();
                String cp = manifest == null ? null : manifest.getMainAttributes().getValue("Class-Path");
                if (cp == null || jar.getEntry("META-INF/neoforge.mods.toml") != null) continue;
                for (String ref : cp.trim().split("\\s+")) {
                    try {
                        roots.add(Path.of(new URL(root.toUri().toURL(), ref).toURI()));
                    } catch (java.net.URISyntaxException | IllegalArgumentException e) {
                        // not a local file: nothing to scan there
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read classpath jar " + entry, e);
            }
        }
        return roots;
    }

    private static URL jarUrl(Path jar, String entry) throws MalformedURLException {
        return new URL("jar:" + jar.toUri() + "!/" + entry);
    }
}
