/*
 * Formats the configuration path lists into a text block, used as the CONFIG PATH section of
 * larger reports or logged by itself. appendConfigPathInfo writes base feature, global extension
 * and store override entries, then the assembled global path. When the logger is built with a
 * workstation id, it also adds that workstation's overrides and its complete path. getLogInfo and
 * logInfo both reuse that output.
 */
package dtv.util.config.locator;

import dtv.util.ClassPathUtils;
import dtv.util.StringUtils;
import dtv.util.common.CommonConstants;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper class for generating information regarding the configuration setup for the deployment.
 * 
 */
public class ConfigPathLogger {

    /**
     * Logger
     */
    private static final Logger LOG = LogManager.getLogger(ConfigPathLogger.class);

    /**
     * Null only with the default ctor, which turns off the workstation section.
     */
    private final Integer _workstationId;
    private final CommonConstants.FormFactor _formFactor;
    /**
     * The retail location is read once, at construction, not on each call.
     */
    private final Integer _retailLocationId = CommonConstants.getRetailLocationId();

    /**
     * Default ctor which does not include workstation relevant information.
     */
    public ConfigPathLogger() {
        super();
        _workstationId = null;
        _formFactor = null;
    }

    /**
     * Ctor which includes workstation relevant information.
     * 
     * @param argWorkstationId The workstation id
     * @param argFormFactor The form factor
     */
    public ConfigPathLogger(int argWorkstationId, CommonConstants.FormFactor argFormFactor) {
        super();
        _workstationId = argWorkstationId;
        _formFactor = argFormFactor;
    }

    // ===========================================================================
    // Public Methods
    // ===========================================================================

    public StringBuilder appendConfigPathInfo(StringBuilder argDestination) {

        // A shorter 20-star separator sets this section apart from the 60-star sections around it.
        String separator = StringUtils.NEW_LINE + StringUtils.fill("*", 20) + StringUtils.NEW_LINE;

        argDestination.append(separator);
        argDestination.append("CONFIG PATH");
        argDestination.append(separator);
        argDestination.append(StringUtils.NEW_LINE);

        // BASE FEATURES
        List<String> baseFeatures = GlobalConfigPathElement.BASE_FEATURES.getConfigPathEntries();
        // Each call writes one line of the form "name = list".
        appendPathProperty(argDestination, "xstore.config.path.base.features", baseFeatures);

        // GLOBAL EXTENSION
        List<String> globalExtensions = GlobalConfigPathElement.GLOBAL_CONFIG_PATH_EXTENSION.getConfigPathEntries();
        appendPathProperty(argDestination, "xstore.config.path.global.extensions", globalExtensions);

        // STORE OVERRIDES
        List<String> storeOverridePaths = ClassPathUtils.getStoreConfigOverridePaths(_retailLocationId.intValue());
        String storeOverridesName = "xstore.config.path.overrides.store." + _retailLocationId.intValue();
        appendPathProperty(argDestination, storeOverridesName, storeOverridePaths);

        // GLOBAL CONFIG PATH
        List<String> globalConfigPath = GlobalConfigPathElement.buildGlobalConfigPath(_formFactor);
        // Store overrides are added after the global elements, so the assembled list is the global
        // path followed by the store overrides.
        globalConfigPath.addAll(storeOverridePaths);
        appendPathProperty(argDestination, "Assembled Global Config Paths", globalConfigPath);

        if (_workstationId != null) {
            argDestination.append(StringUtils.NEW_LINE);

            List<String> overridePaths = ClassPathUtils.getWorkstationConfigOverridePaths(_workstationId.longValue());
            String overridesName = "xstore.config.path.overrides.workstation." + _workstationId.intValue();
            appendPathProperty(argDestination, overridesName, overridePaths);

            String completeName = "Complete Workstation " + _workstationId.intValue() + " Config Paths";
            // Copying into a new list leaves the assembled global list as already printed. The
            // complete order is global path, store overrides, workstation overrides, then patch
            // overrides last.
            final List<String> completePaths = new ArrayList<>(globalConfigPath);
            completePaths.addAll(overridePaths);
            completePaths.addAll(GlobalConfigPathElement.PATCH_OVERRIDE.getConfigPathEntries());
            appendPathProperty(argDestination, completeName, completePaths);

        }

        return argDestination;
    }

    public String getLogInfo() {
        // Builds into a fresh builder, so each call returns only this section.
        return appendConfigPathInfo(new StringBuilder()).toString();
    }

    public void logInfo() {
        LOG.info(getLogInfo());
    }

    // ===========================================================================
    // Non-public Methods
    // ===========================================================================
    /**
     * Emit the configuration path property and values.
     * 
     * @param argDestination The string builder to append to.
     * @param argName the name of the property.
     * @param argPaths the paths
     */
    private void appendPathProperty(StringBuilder argDestination, String argName, List<String> argPaths) {
        // The list is printed through its toString, such as "[a, b]" for standard JDK lists.
        argDestination.append(argName).append(" = ").append(argPaths).append(StringUtils.NEW_LINE);
    }
}
