package dtv.util.config.locator;

import dtv.util.ClassPathUtils;
import dtv.util.StringUtils;
import dtv.util.common.CommonConstants;
import dtv.util.config.ConfigPathPropertySource;
import dtv.util.config.SystemPropertyConfigurationSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Denotes usual entries used to define the global config path.  Global config path entries are those which
 * provide generic configuration items that apply to /all/ POS application types.  These configuration layers
 * operate by overriding pre-existing layers.
 *
 *
 */
public enum GlobalConfigPathElement {

  // Note that the ordering of the items directly affects the final outcome.
  // Please be very careful if you change the order of the enum entries.

  /*
   * Enum entry value structure is defined as follows:
   * (1) Define the config path element will be a part of the config path you are constructing.  Note that some elements
   *     (ex, countrypack, base-features) will require further variable replacement.  See {@link #getVariableReplacementProperties()}.
   * (2) You have an option to define a condition that dictates whether or not this element is applicable in a
   *     particular situation.  The condition will have to be an implementation of IConfigPathApplicabilityCondition.
   *     The condition is only going to be evaluated if isApplicable() is called.  If nothing is set, the default
   *     is that it is applicable and will define 'true'. This is useful for specifying particular elements depend on
   *     not just on the ApplicationType, but on other conditions.
   * (3) If you a definition is specific to an ApplicationType, you can use the ApplicationTypeApplicability.
   * (4) If your definition applies to multiple types of application that are all on the XSTORE_POS pedigree,
   *     you can use XstorePosApplicability.
   * (5) If your definition applies to all Xstore REST services, you can use XstoreServiceApplicability.
   * (6) If your definition specifically is used only on certain FormFactor apps, you can provide one.
   */

  ///
  /// Component-level, or global, 'settings':
  ///

  //
  // Default configuration: Common configuration for all XStore applications.
  // IMPORTANT: Make sure this one is first in the list!
  DEFAULT("dtv/res/config"),

  //
  // XStore POS base configuration: Common configuration for all POS applications.
  //
  XSTORE_POS("xstorepos", new XstorePosApplicability()),

  //
  // Xstore REST service configuration: Common configuration for all Xstore REST Services
  // And additional configuration specific to each Xstore RestService.
  //
  SERVICE_ITEMS("service-items", new XstoreServiceApplicability(CommonConstants.ApplicationType.SERVICE_ITEMS)),
  /**
   * Each service element passes only when the running type is that service or an Xstore POS type,
   * since the condition also accepts everything XstorePosApplicability does.
   */
  SERVICE_PRICES("service-prices", new XstoreServiceApplicability(CommonConstants.ApplicationType.SERVICE_PRICES)),
  SERVICE_TENDERS("service-tenders", new XstoreServiceApplicability(CommonConstants.ApplicationType.SERVICE_TENDERS)),
  SERVICE_TOKEN("service-token", new XstoreServiceApplicability(CommonConstants.ApplicationType.SERVICE_TOKEN)),
  SERVICE_DISCOUNTS("service-discounts", new XstoreServiceApplicability(CommonConstants.ApplicationType.SERVICE_DISCOUNTS)),
  SERVICE_TAXES("service-taxes", new XstoreServiceApplicability(CommonConstants.ApplicationType.SERVICE_TAXES)),


  //
  // XStore internal features, excluding the form factor specific ones.
  // Comes before BASE so that changes in the internal features override whatever is in base.
  //
  BASE_FEATURES("${xstore.config.path.base.features}") {
    @Override
    public List<String> getConfigPathEntries() {
      // The base-features property expands to a list of roots; those carrying the $FORM_FACTOR$
      // token are left to the form-factor elements further down.
      List<String> baseFeaturesEntries = super.getConfigPathEntries();

      // Filter out all the form factor specific items
      List<String> nonFormFactorEntries = baseFeaturesEntries.stream()
          .filter(e -> !e.contains("$FORM_FACTOR$"))
          .collect(Collectors.toList());
      return nonFormFactorEntries;
    }
  },

  //
  // Base Entry: Common configuration for Base XStore Enterprise applications.
  //
  BASE("base"),

  //
  // Tool specific entries
  //
  DATA_LOADER("dataloader", new ApplicationTypeApplicability(CommonConstants.ApplicationType.DATA_LOADER)),
  /**
   * Tool elements match on the exact application type, so at most one of these is applicable to a
   * given run.
   */
  DATA_PURGER("purge", new ApplicationTypeApplicability(CommonConstants.ApplicationType.DATA_PURGER)),
  TRANSACTION_REPLICATOR("transreplicate", new ApplicationTypeApplicability(CommonConstants.ApplicationType.TRANSACTION_REPLICATOR)),
  TLOG_GENERATOR("tlog", new ApplicationTypeApplicability(CommonConstants.ApplicationType.TLOG_GENERATOR)),
  SELF_CHECKOUT("selfcheckout", new ApplicationTypeApplicability(CommonConstants.ApplicationType.SELF_CHECKOUT)),

  //
  // All web server applications
  //
  MOBILE("mobile",
      () -> CommonConstants.getApplicationType().isWebServer()),

  //
  // Mobile applications may further specialize their form-factors
  //
  FORM_FACTOR_HANDHELD("formfactor/handheld",
      new ApplicationTypeApplicability(CommonConstants.ApplicationType.MOBILE_SERVER),
      CommonConstants.FormFactor.handheld),
  /**
   * Tablet, thin, self-checkout and new desktop elements are skipped unless the form factor passed
   * to buildGlobalConfigPath equals their required one.
   */
  FORM_FACTOR_TABLET("formfactor/tablet",
      new ApplicationTypeApplicability(CommonConstants.ApplicationType.MOBILE_SERVER),
      CommonConstants.FormFactor.tablet),
  /**
   * The colon-separated value yields two roots, tablet before thin, so thin settings override the
   * shared tablet ones.
   */
  FORM_FACTOR_THIN("formfactor/tablet:formfactor/thin",
      new ApplicationTypeApplicability(CommonConstants.ApplicationType.MOBILE_SERVER),
      CommonConstants.FormFactor.thin),
  FORM_FACTOR_NEW_SELF_CHECKOUT("formfactor/selfcheckout",
      new ApplicationTypeApplicability(CommonConstants.ApplicationType.MOBILE_SERVER),
      CommonConstants.FormFactor.selfcheckout),
  // new desktop uses the tablet and newdesktop form factor paths
  FORM_FACTOR_NEW_DESKTOP("formfactor/tablet:formfactor/newdesktop",
      new ApplicationTypeApplicability(CommonConstants.ApplicationType.NEW_DESKTOP),
      CommonConstants.FormFactor.newdesktop),

  //
  // Base features specific to a form factor
  //
  BASE_FEATURES_HANDHELD("${xstore.config.path.base.features}",
      new ApplicationTypeApplicability(CommonConstants.ApplicationType.MOBILE_SERVER),
      CommonConstants.FormFactor.handheld) {
    // Keeps only the roots containing $FORM_FACTOR$, with the token replaced by the enum name,
    // e.g. "x/$FORM_FACTOR$" becomes "x/handheld".
    @Override
    public List<String> getConfigPathEntries() {
      return getBaseFeaturesFormFactorConfigPathEntries(CommonConstants.FormFactor.handheld);
    }
  },
  BASE_FEATURES_TABLET("${xstore.config.path.base.features}",
      new ApplicationTypeApplicability(CommonConstants.ApplicationType.MOBILE_SERVER),
      CommonConstants.FormFactor.tablet) {
    @Override
    public List<String> getConfigPathEntries() {
      return getBaseFeaturesFormFactorConfigPathEntries(CommonConstants.FormFactor.tablet);
    }
  },
  BASE_FEATURES_THIN("${xstore.config.path.base.features}",
      new ApplicationTypeApplicability(CommonConstants.ApplicationType.MOBILE_SERVER),
      CommonConstants.FormFactor.thin) {
    @Override
    public List<String> getConfigPathEntries() {
      // Tablet roots are added before thin roots so the thin layer overrides tablet, matching
      // FORM_FACTOR_THIN.
      List<String> allPaths = new ArrayList<>();
      List<String> tabletPaths = getBaseFeaturesFormFactorConfigPathEntries(CommonConstants.FormFactor.tablet);
      List<String> thinPaths = getBaseFeaturesFormFactorConfigPathEntries(CommonConstants.FormFactor.thin);

      allPaths.addAll(tabletPaths);
      allPaths.addAll(thinPaths);
      return allPaths;
    }
  },
  BASE_FEATURES_NEW_SELF_CHECKOUT("${xstore.config.path.base.features}",
      new ApplicationTypeApplicability(CommonConstants.ApplicationType.MOBILE_SERVER),
      CommonConstants.FormFactor.selfcheckout) {
    @Override
    public List<String> getConfigPathEntries() {
      return getBaseFeaturesFormFactorConfigPathEntries(CommonConstants.FormFactor.selfcheckout);
    }
  },

  // base feature paths for new desktop: tablet followed by newdesktop
  BASE_FEATURES_NEW_DESKTOP("${xstore.config.path.base.features}",
      new ApplicationTypeApplicability(CommonConstants.ApplicationType.NEW_DESKTOP),
      CommonConstants.FormFactor.newdesktop) {
    @Override
    public List<String> getConfigPathEntries() {
      // Tablet roots first, then newdesktop roots, so newdesktop overrides tablet.
      List<String> allPaths = new ArrayList<>();
      List<String> tabletPaths = getBaseFeaturesFormFactorConfigPathEntries(CommonConstants.FormFactor.tablet);
      List<String> newDesktopPaths = getBaseFeaturesFormFactorConfigPathEntries(CommonConstants.FormFactor.newdesktop);

      allPaths.addAll(tabletPaths);
      allPaths.addAll(newDesktopPaths);
      return allPaths;
    }
  },

  //
  // Country pack configuration for the current country.
  // It can be further specialized to a form factor.
  //
  COUNTRY_PACK("countrypack/${dtv.location.CountryId}") {
    // Country packs resolve ${dtv.location.CountryId} from system properties rather than from
    // ConfigPathPropertySource like the other elements.
    @Override
    protected Properties getVariableReplacementProperties() {
      return SystemPropertyConfigurationSource.getInstance().getProperties();
    }
  },
  COUNTRY_PACK_HANDHELD("countrypack/${dtv.location.CountryId}/handheld",
      new ApplicationTypeApplicability(CommonConstants.ApplicationType.MOBILE_SERVER),
      CommonConstants.FormFactor.handheld) {
    @Override
    protected Properties getVariableReplacementProperties() {
      return SystemPropertyConfigurationSource.getInstance().getProperties();
    }
  },
  COUNTRY_PACK_TABLET("countrypack/${dtv.location.CountryId}/tablet",
      new ApplicationTypeApplicability(CommonConstants.ApplicationType.MOBILE_SERVER),
      CommonConstants.FormFactor.tablet) {
    @Override
    protected Properties getVariableReplacementProperties() {
      return SystemPropertyConfigurationSource.getInstance().getProperties();
    }
  },
  /**
   * Two roots, tablet then thin, for the current country, giving the same layering as
   * FORM_FACTOR_THIN.
   */
  COUNTRY_PACK_THIN("countrypack/${dtv.location.CountryId}/tablet:countrypack/${dtv.location.CountryId}/thin",
      new ApplicationTypeApplicability(CommonConstants.ApplicationType.MOBILE_SERVER),
      CommonConstants.FormFactor.thin) {
    @Override
    protected Properties getVariableReplacementProperties() {
      return SystemPropertyConfigurationSource.getInstance().getProperties();
    }
  },
  COUNTRY_PACK_NEW_SELF_CHECKOUT("countrypack/${dtv.location.CountryId}/selfcheckout",
      new ApplicationTypeApplicability(CommonConstants.ApplicationType.MOBILE_SERVER),
      CommonConstants.FormFactor.selfcheckout) {
    @Override
    protected Properties getVariableReplacementProperties() {
      return SystemPropertyConfigurationSource.getInstance().getProperties();
    }
  },

  // new desktop country pack: tablet followed by newdesktop
  COUNTRY_PACK_NEW_DESKTOP("countrypack/${dtv.location.CountryId}/tablet:countrypack/${dtv.location.CountryId}/newdesktop",
      new ApplicationTypeApplicability(CommonConstants.ApplicationType.NEW_DESKTOP),
      CommonConstants.FormFactor.newdesktop) {
    @Override
    protected Properties getVariableReplacementProperties() {
      return SystemPropertyConfigurationSource.getInstance().getProperties();
    }
  },

  // Global customer override
  CUSTOMER_GLOBAL_OVERRIDE("version1"),
  //For xadmin aggregate path
  XADMIN_GLOBAL_OVERRIDE("MASTER/DEFAULT"),

  //
  // Global config path extensions
  //
  GLOBAL_CONFIG_PATH_EXTENSION("${xstore.config.path.global.extensions}"),

  //
  // Patch override; not included by buildGlobalConfigPath.
  //
  PATCH_OVERRIDE("version1/patch");


  /**
   * Raw path string, possibly holding ${...} variables and colon-separated roots; expanded on
   * every getConfigPathEntries call.
   */
  private String _configPathEntries;
  private IConfigPathApplicabilityCondition _applicableCondition;
  /**
   * Null means the element applies to every form factor.
   */
  private CommonConstants.FormFactor _requiredFormFactor;

  /**
   * Returns roots in enum declaration order, lowest precedence first, so later entries override
   * earlier ones; PATCH_OVERRIDE is always excluded and a null form factor matches only elements
   * with no required form factor.
   */
  public static List<String> buildGlobalConfigPath(CommonConstants.FormFactor argFormFactor) {
    List<String> configPathDirs = new ArrayList<>();

    for (GlobalConfigPathElement element : GlobalConfigPathElement.values()) {

      if (element.isApplicableToFormFactor(argFormFactor) && (element != GlobalConfigPathElement.PATCH_OVERRIDE)) {
        // The patch override is left out of the global config path.
        configPathDirs.addAll(element.getConfigPathEntries());
      }

    }

    return configPathDirs;
  }


  GlobalConfigPathElement(String argConfigPathEntries) {
    // Without a condition the element is always applicable.
    this(argConfigPathEntries, () -> true);
  }

  GlobalConfigPathElement(String argConfigPathEntries, IConfigPathApplicabilityCondition argApplicability) {
    // No required form factor, so only the applicability condition decides inclusion.
    this(argConfigPathEntries, argApplicability, null);
  }

  GlobalConfigPathElement(String argConfigPathEntries, IConfigPathApplicabilityCondition argApplicability, CommonConstants.FormFactor argRequiredFormFactor) {
    _configPathEntries = argConfigPathEntries;
    _applicableCondition = argApplicability;
    _requiredFormFactor = argRequiredFormFactor;
  }

  public List<String> getConfigPathEntries() {
    // Variables are resolved before splitting, so one substituted value may itself contain several
    // roots.
    String paths = StringUtils.replaceVariables(_configPathEntries, getVariableReplacementProperties());
    List<String> pathList = ClassPathUtils.getConfigRoots(paths);
    return pathList;
  }

  public boolean isApplicable() {
    return this._applicableCondition.isApplicable();
  }

  public boolean isApplicableToFormFactor(CommonConstants.FormFactor argFormFactor) {
    // The condition is evaluated first and on every call, so it reflects the current application
    // type at call time.
    if (!isApplicable()) {
      return false;
    }
    return _requiredFormFactor == null || _requiredFormFactor == argFormFactor;
  }

  protected List<String> getBaseFeaturesFormFactorConfigPathEntries(CommonConstants.FormFactor argFormFactor) {
    // Unlike the base implementation, this keeps only roots containing $FORM_FACTOR$ and fills in
    // the given form factor's name; an expansion with no such roots yields an empty list.
    String paths = StringUtils.replaceVariables(_configPathEntries, getVariableReplacementProperties());
    List<String> baseFeaturesEntries = ClassPathUtils.getConfigRoots(paths);
      List<String> formFactorEntries = baseFeaturesEntries.stream()
          .filter(e -> e.contains("$FORM_FACTOR$"))
          .map(e -> e.replace("$FORM_FACTOR$", argFormFactor.name()))
          .collect(Collectors.toList());
      return formFactorEntries;
  }

  /**
   * Subclasses may override to resolve variables from another source, as the country pack elements
   * do.
   */
  protected Properties getVariableReplacementProperties() {
    return ConfigPathPropertySource.getInstance().getProperties();
  }
}
