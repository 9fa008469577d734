/*
 * Finds every XML file inside a named directory under each global configuration root and wraps
 * each file as a config source tagged with its root. Roots come from the applicable
 * GlobalConfigPathElement values in enum order, followed by the store override paths for the
 * current retail location, so results are grouped by root in that order.
 */
package dtv.util.config.locator;

import dtv.util.ClassPathUtils;
import dtv.util.common.CommonConstants;
import dtv.util.config.IConfigSource;
import dtv.util.config.UrlConfigSource;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Configuration locator which locates configuration files referenced ONLY via search in a directory via the global
 * configuration path.
 * 
 * 
 */
public class GlobalConfigDirectoryBasedLocator implements IConfigFileLocator {

    // ===========================================================================
    // Constructors
    // ===========================================================================

    /**
     * Ctor.
     * 
     */
    public GlobalConfigDirectoryBasedLocator() {
        super();
    }

    // ===========================================================================
    // Public Methods
    // ===========================================================================

    /* (non-Javadoc)
     * @see dtv.util.config.locator.IConfigFileLocator#getConfigSources(java.lang.String)
     */
    @Override
    public List<IConfigSource> getConfigSources(String argConfigName) {
        List<IConfigSource> results = new ArrayList<>();

        List<String> configRoots = new ArrayList<>();

        // Elements that are not applicable contribute no roots.
        for (GlobalConfigPathElement element : GlobalConfigPathElement.values()) {
            if (element.isApplicable()) {
                configRoots.addAll(element.getConfigPathEntries());
            }
        }


        // Append the legacy Store Overrides.
        configRoots.addAll(ClassPathUtils.getStoreConfigOverridePaths(CommonConstants.getRetailLocationId()));

        for (String configRoot : configRoots) {
            // argConfigName names a directory here. Example: root "cfg/base" and name "menus"
            // searches "cfg/base/menus".
            String possibleLocation = configRoot + "/" + argConfigName;

            URL[] urlsForElement = ClassPathUtils.getPackageContents(XML_EXTENSION_NAME_FILTER,
                    possibleLocation, true);

            for (URL foundUrl : urlsForElement) {
                // Each URL is paired with the root it came from, and one root may yield many
                // sources.
                results.add(new UrlConfigSource(foundUrl, configRoot));
            }
        }

        return results;
    }
}
