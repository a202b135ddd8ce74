// Build helper, run by the pom with `java build/Aars.java` (Java's single-file launcher). Maven puts
// no Android library (AAR) on a class path, so this puts the classes of each AAR in the given
// directory into a class directory and, when aapt's arguments follow, links the libraries'
// resources with the app's and has aapt write an R class for each library package too.
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * All the work happens in main; unpack and copy write each zip entry to the path made by resolving
 * its name against the target directory, creating parent directories and replacing any file
 * already there.
 */
public class Aars {

    /**
     * Arguments: the directory of AARs, the class directory, then optionally a directory for the
     * libraries' resources and the aapt command line to which their -S and --extra-packages are
     * added.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        final Path classes = Paths.get(args[1]);
        // Everything from the fourth argument on is the aapt command; with three or fewer
        // arguments the list is empty, and main then returns before running aapt.
        final List<String> aapt = new ArrayList<>(Arrays.asList(args).subList(Math.min(3, args.length), args.length));
        final List<String> packages = new ArrayList<>();
        final List<Path> aars;
        try (Stream<Path> files = Files.list(Paths.get(args[0]))) {
            // Sorting fixes the order, so when two libraries hold the same class file the later
            // one's copy wins, and the -S directories are added in that same order.
            aars = files.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : aars) {
            // Each library gets its own resource directory, named after the AAR file without its
            // .aar ending, so foo.aar goes to <dir>/foo; it stays null when no third argument is
            // given.
            final Path res = args.length > 2 ? Paths.get(args[2], aar.getFileName().toString().replace(".aar", "")) : null;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                final ZipEntry jar = zip.getEntry("classes.jar");
                if (jar != null) {
                    unpack(new ZipInputStream(zip.getInputStream(jar)), classes);
                }
                if (res == null) {
                    continue;
                }
                boolean hasResources = false;
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    final ZipEntry entry = e.nextElement();
                    if (entry.getName().startsWith("res/") && !entry.isDirectory()) {
                        // Entry names keep their res/ prefix, so the files land under <resource
                        // dir>/res, which is the path later handed to -S.
                        copy(zip.getInputStream(entry), res.resolve(entry.getName()));
                        hasResources = true;
                    }
                }
                if (hasResources) {
                    aapt.add("-S");
                    aapt.add(res.resolve("res").toString());
                }
                final ZipEntry symbols = zip.getEntry("R.txt");
                // Only a library with a non-empty R.txt has its manifest package read, so only
                // those packages get an R class of their own.
                if (symbols != null && symbols.getSize() > 0) {
                    final String manifest = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(), "UTF-8");
                    final Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                    if (m.find()) {
                        packages.add(m.group(1));
                    }
                }
            }
        }
        if (aapt.isEmpty()) {
            return;
        }
        // The argument after -J names aapt's output directory for the R sources; it is created
        // first, which relies on -J being among the aapt arguments.
        Files.createDirectories(Paths.get(aapt.get(aapt.indexOf("-J") + 1)));
        aapt.add("--auto-add-overlay");
        if (!packages.isEmpty()) {
            aapt.add("--extra-packages");
            // aapt takes the extra packages as one colon-separated list, for example a:b for two
            // libraries.
            aapt.add(String.join(":", packages));
        }
        final Process process = new ProcessBuilder(aapt).inheritIO().start();
        // A non-zero exit fails the build step, and the message carries the full command.
        if (process.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", aapt));
        }
    }

    public static void unpack(ZipInputStream in, Path dir) throws IOException {
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
            if (!entry.isDirectory()) {
                copy(in, dir.resolve(entry.getName()));
            }
        }
    }

    public static void copy(InputStream in, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
    }
}
