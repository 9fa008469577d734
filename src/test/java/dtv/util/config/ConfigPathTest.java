/*
 * Checks how the global config path is built from system properties, how locators find files under
 * that path, what the configuration report prints and hides, and how data files are looked up.
 * Before each test every PROPS entry becomes a system property. After it, those keys and the extra
 * ones some tests set are cleared, so tests share one country, store 7, workstation 3 and feature
 * setup. The path helper also sets dtv.ApplicationType, which tearDown clears.
 */
package dtv.util.config;

import static org.junit.jupiter.api.Assertions.*;

import dtv.util.common.CommonConstants.FormFactor;
import dtv.util.config.locator.ConfigOverridesDirectoryBasedLocator;
import dtv.util.config.locator.ConfigOverridesFileBasedLocator;
import dtv.util.config.locator.ConfigPathLogger;
import dtv.util.config.locator.GlobalConfigDirectoryBasedLocator;
import dtv.util.config.locator.GlobalConfigFileBasedLocator;
import dtv.util.config.locator.GlobalConfigPathElement;
import dtv.util.config.locator.IConfigFileLocator;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigPathTest {
  /**
   * The features value has two colon-separated parts; the second carries $FORM_FACTOR$, which the
   * expected mobile path shows expanded to feat/tablet and feat/thin.
   */
  private static final Map<String, String> PROPS = Map.of("dtv.location.CountryId", "US",
      "xstore.config.path.base.features", "feat:feat/$FORM_FACTOR$", "xstore.config.path.global.extensions", "ext",
      "dtv.location.RetailLocationId", "7", "xstore.config.path.overrides.store.7", "store7",
      "xstore.config.path.overrides.workstation.3", "ws3");
  /**
   * Common end of the expected paths; the mobile case drops countrypack/US from it because there
   * it appears earlier, beside its form-factor variants.
   */
  private static final List<String> TAIL = List.of("countrypack/US", "version1", "MASTER/DEFAULT", "ext");
  private static final List<String> SERVICES = List.of("service-items", "service-prices", "service-tenders",
      "service-token", "service-discounts", "service-taxes");

  @BeforeEach
  void setUp() {
    PROPS.forEach(System::setProperty);
  }

  @AfterEach
  void tearDown() {
    PROPS.keySet().forEach(System::clearProperty);
    // Keys set inside single tests are cleared here too, so a failed assertion cannot leave them
    // for later tests.
    System.clearProperty("dtv.ApplicationType");
    System.clearProperty("x.password");
    System.clearProperty("x.token");
    System.clearProperty("dtv.CustomerId.salt");
  }

  private static List<String> path(String type, FormFactor formFactor) {
    System.setProperty("dtv.ApplicationType", type);
    return GlobalConfigPathElement.buildGlobalConfigPath(formFactor);
  }

  /**
   * Flattens the lists in argument order into one list of strings.
   */
  private static List<String> concat(List<?>... lists) {
    return java.util.Arrays.stream(lists).flatMap(List::stream).map(Object::toString).collect(Collectors.toList());
  }

  @Test
  void globalConfigPathFollowsApplicationTypeAndFormFactor() {
    // A thin mobile server adds mobile and then, for both tablet and thin, formfactor, feature and
    // country-pack entries before version1.
    assertEquals(concat(List.of("dtv/res/config", "xstorepos"), SERVICES, List.of("feat", "base", "mobile",
        "formfactor/tablet", "formfactor/thin", "feat/tablet", "feat/thin", "countrypack/US",
        "countrypack/US/tablet", "countrypack/US/thin"), TAIL.subList(1, 4)), path("MOBILE_SERVER", FormFactor.thin));
    assertEquals(concat(List.of("dtv/res/config", "xstorepos"), SERVICES, List.of("feat", "base"), TAIL),
        path("DEFAULT", null));
    // DATA_LOADER has no xstorepos or services and adds dataloader after the features.
    assertEquals(concat(List.of("dtv/res/config", "feat", "base", "dataloader"), TAIL), path("DATA_LOADER", null));
    assertEquals(concat(List.of("dtv/res/config", "service-prices", "feat", "base"), TAIL),
        path("SERVICE_PRICES", FormFactor.handheld));
  }

  /**
   * Cuts each location down to its part after test-classes/, keeping the order the locator
   * returned.
   */
  private static List<String> found(IConfigFileLocator locator, String name) {
    return locator.getConfigSources(name).stream()
        .map(s -> s.getFullLocation().replaceAll(".*test-classes/", "")).collect(Collectors.toList());
  }

  @Test
  void locatorsFindFilesUnderRootsInOverrideOrder() {
    // One hit per path element that holds Cfg.xml, from the config root to the store 7 override.
    assertEquals(List.of("dtv/res/config/Cfg.xml", "base/Cfg.xml", "store7/Cfg.xml"),
        found(new GlobalConfigFileBasedLocator(), "Cfg"));
    assertEquals(List.of("dtv/res/config/settings/a.xml", "dtv/res/config/settings/sub/b.xml"),
        found(new GlobalConfigDirectoryBasedLocator(), "settings"));
    // Override locators for workstation 3 search only the ws3 root.
    assertEquals(List.of("ws3/Cfg.xml"), found(new ConfigOverridesFileBasedLocator(3), "Cfg"));
    assertEquals(List.of("ws3/settings/c.xml"), found(new ConfigOverridesDirectoryBasedLocator(3), "settings"));
  }

  @Test
  void configurationInfoHidesSecretsAndShowsPathsVersionAndHotfixes() {
    System.setProperty("x.password", "secret1");
    System.setProperty("x.token", "Pj4+secret2");
    System.setProperty("dtv.CustomerId.salt", "secret3");
    // The report trims the trailing separator from the version, and Date 0 is the epoch, hence
    // BUILT 1970-01-01T.
    String info = PropertyLoggingHelper.getConfigurationInfo(new String[] {"ctx.xml"}, "HEADER", "20.0 - ", new Date(0));
    assertFalse(info.contains("secret"), info);
    assertTrue(info.contains("x.password = <hidden>") && info.contains("x.token = <encrypted>"), info);
    assertTrue(info.contains("BASE VERSION: 20.0\n") || info.contains("BASE VERSION: 20.0" + System.lineSeparator()));
    assertTrue(info.contains("HF-1 fixed") && info.contains("BUILT 1970-01-01T"), info);
    assertTrue(info.contains("xstore.config.path.overrides.store.7 = [store7]"), info);
    String ws = new ConfigPathLogger(3, null).getLogInfo();
    assertTrue(ws.contains("Complete Workstation 3 Config Paths = [dtv/res/config, xstorepos"), ws);
    assertTrue(ws.contains("ext, store7, ws3, version1/patch]"), ws);
    // VersionInfo joins BASE, CUST and PATCH with ' - '; BUILT does not enter the version string.
    VersionInfo version = new VersionInfo().load(new StringReader("BASE=20.0\nCUST=1\nPATCH=3\nBUILT=today"));
    assertEquals("20.0 - 1 - 3", version.getVersion());
  }

  @Test
  void dataFilesPathTakesTheLastDirectoryHoldingTheFile(@TempDir Path dir) throws Exception {
    Path a = Files.createDirectories(dir.resolve("a"));
    Path b = Files.createDirectories(dir.resolve("b"));
    Files.writeString(a.resolve("f.dat"), "a");
    Files.writeString(b.resolve("f.dat"), "b");
    // Both directories hold f.dat; the lookup must return the copy in b, the later entry.
    System.setProperty(XstoreDataFilesPath.PROP_FILES_PATH, a + ";" + b);
    try {
      assertEquals(b.resolve("f.dat").toFile(), XstoreDataFilesPath.getInstance().getFileFromXstoreDataPath("f.dat"));
    } finally {
      System.clearProperty(XstoreDataFilesPath.PROP_FILES_PATH);
    }
  }
}
