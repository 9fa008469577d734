package dtv.util;

import dtv.util.config.ConfigPathPropertySource;

import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Finds configuration roots and resources on the class path.
 */
public final class ClassPathUtils {
  private ClassPathUtils() {
  }

  /** @return the colon-separated roots as a list, empty pieces left out */
  public static List<String> getConfigRoots(String argRoots) {
    return new ArrayList<>(Arrays.asList(StringUtils.split(argRoots, ':')));
  }

  /** @return the resources directly in the package whose names pass the filter */
  public static URL[] getPackageContents(INameFilter argFilter, String argPackage) {
    return getPackageContents(argFilter, argPackage, false);
  }

  /**
   * @param argFilter filter on the resource names
   * @param argPackage the package, as a path such as <code>dtv/res/config</code>
   * @param argIncludeSubPackages whether to search the packages below it too
   * @return the resources of the package, from directories and jars, whose names pass the filter
   */
  public static URL[] getPackageContents(INameFilter argFilter, String argPackage, boolean argIncludeSubPackages) {
    TreeSet<String> found = new TreeSet<>();
    try {
      for (URL root : Collections.list(getClassLoader().getResources(argPackage))) {
        if ("jar".equals(root.getProtocol())) {
          JarURLConnection connection = (JarURLConnection) root.openConnection();
          String prefix = connection.getEntryName() + "/";
          try (JarFile jar = connection.getJarFile()) {
            for (JarEntry entry : Collections.list(jar.entries())) {
              String rest = entry.getName().substring(Math.min(prefix.length(), entry.getName().length()));
              if (!entry.isDirectory() && entry.getName().startsWith(prefix)
                  && (argIncludeSubPackages || rest.indexOf('/') < 0) && argFilter.accept(entry.getName())) {
                found.add("jar:" + connection.getJarFileURL() + "!/" + entry.getName());
              }
            }
          }
        } else if ("file".equals(root.getProtocol())) {
          try (Stream<Path> files = Files.walk(Paths.get(root.toURI()), argIncludeSubPackages ? Integer.MAX_VALUE : 1)) {
            files.filter(Files::isRegularFile).filter(p -> argFilter.accept(p.getFileName().toString()))
                .forEach(p -> found.add(p.toUri().toString()));
          }
        }
      }
      List<URL> urls = new ArrayList<>();
      for (String url : found) {
        urls.add(new URL(url));
      }
      return urls.toArray(new URL[urls.size()]);
    } catch (Exception ex) {
      throw new IllegalStateException("unable to read package " + argPackage, ex);
    }
  }

  /**
   * Adds each class-path resource named by the path and one of the extensions.
   *
   * @return whether one was found
   */
  public static boolean addLocation(String argPath, List<URL> argUrls, String[] argExtensions) {
    boolean found = false;
    for (String extension : argExtensions) {
      URL url = getClassLoader().getResource(argPath + extension);
      if (url != null) {
        argUrls.add(url);
        found = true;
      }
    }
    return found;
  }

  /** @return the roots of property <code>xstore.config.path.overrides.store.&lt;id&gt;</code> */
  public static List<String> getStoreConfigOverridePaths(int argRetailLocationId) {
    return getConfigPathRoots("xstore.config.path.overrides.store." + argRetailLocationId);
  }

  /** @return the roots of property <code>xstore.config.path.overrides.workstation.&lt;id&gt;</code> */
  public static List<String> getWorkstationConfigOverridePaths(long argWorkstationId) {
    return getConfigPathRoots("xstore.config.path.overrides.workstation." + argWorkstationId);
  }

  private static List<String> getConfigPathRoots(String argProperty) {
    return getConfigRoots(ConfigPathPropertySource.getInstance().getProperties().getProperty(argProperty, ""));
  }

  private static ClassLoader getClassLoader() {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    return loader == null ? ClassPathUtils.class.getClassLoader() : loader;
  }
}
