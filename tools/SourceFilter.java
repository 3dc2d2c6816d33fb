import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;

/**
 * Run by exec-maven-plugin at generate-sources, before the compilers. Lays out the source trees the
 * compilers see, under target/filtered-src/{main,stubs}, as links to src/main/java and stubs/, less
 * the files of the pom's "Not yet in the build" list (property excluded.sources, one path a line,
 * relative to the project). kotlinc and javac both read these trees, so a listed file is invisible
 * to both (javac's -sourcepath included).
 * Args: basedir excludedList
 */
public class SourceFilter {
  public static void main(String[] a) throws IOException {
    Path base = Paths.get(a[0]).toAbsolutePath();
    Set<String> excluded = Arrays.stream(a.length > 1 ? a[1].split("\\s+") : new String[0])
        .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
    Path out = base.resolve("target/filtered-src");
    if (Files.exists(out)) try (Stream<Path> s = Files.walk(out)) {
      for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
    }
    int kept = 0;
    for (String[] root : new String[][]{{"src/main/java", "main"}, {"stubs", "stubs"}}) {
      Path from = base.resolve(root[0]), to = out.resolve(root[1]);
      Files.createDirectories(to);
      if (!Files.isDirectory(from)) continue;
      try (Stream<Path> s = Files.walk(from)) {
        for (Path f : s.filter(Files::isRegularFile).toList()) {
          String rel = base.relativize(f).toString().replace('\\', '/');
          if (excluded.contains(rel)) continue;
          Path link = to.resolve(from.relativize(f).toString());
          Files.createDirectories(link.getParent());
          Files.createSymbolicLink(link, f);
          kept++;
        }
      }
    }
    System.out.println("SourceFilter: " + kept + " source files in the build, " + excluded.size() + " listed as not yet in it");
  }
}
