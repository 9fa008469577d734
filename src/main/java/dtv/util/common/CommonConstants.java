package dtv.util.common;

/**
 * Constants shared by the applications: what kind of application is running, and where.
 */
public final class CommonConstants {
  /** System property naming the {@link ApplicationType}; unset means DEFAULT. */
  public static final String APPLICATION_TYPE_PROPERTY = "dtv.ApplicationType";
  /** System property holding the retail location (store) id; unset means 0. */
  public static final String RETAIL_LOCATION_ID_PROPERTY = "dtv.location.RetailLocationId";

  private CommonConstants() {
  }

  /** @return the application type named by the system property, DEFAULT when unset */
  public static ApplicationType getApplicationType() {
    return ApplicationType.valueOf(System.getProperty(APPLICATION_TYPE_PROPERTY, ApplicationType.DEFAULT.name()));
  }

  public static Integer getRetailLocationId() {
    return Integer.getInteger(RETAIL_LOCATION_ID_PROPERTY, 0);
  }

  /** Kinds of application. */
  public enum ApplicationType {
    DEFAULT, DATA_LOADER, DATA_PURGER, TRANSACTION_REPLICATOR, TLOG_GENERATOR, SELF_CHECKOUT,
    MOBILE_SERVER(true, false), NEW_DESKTOP(true, false),
    SERVICE_ITEMS(false, true), SERVICE_PRICES(false, true), SERVICE_TENDERS(false, true),
    SERVICE_TOKEN(false, true), SERVICE_DISCOUNTS(false, true), SERVICE_TAXES(false, true);

    private final boolean _webServer;
    private final boolean _service;

    ApplicationType() {
      this(false, false);
    }

    ApplicationType(boolean argWebServer, boolean argService) {
      _webServer = argWebServer;
      _service = argService;
    }

    /** @return whether the application is served through a web server */
    public boolean isWebServer() {
      return _webServer;
    }

    /** @return whether the application is a REST service */
    public boolean isService() {
      return _service;
    }
  }

  /** Device form factors; their names are used in config paths. */
  public enum FormFactor {
    handheld, tablet, thin, selfcheckout, newdesktop;
  }
}
