package dtv.util.config.locator;

import dtv.util.ClassPathUtils;
import dtv.util.common.CommonConstants;
import dtv.util.config.IConfigSource;
import dtv.util.config.UrlConfigSource;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Configuration locator which locates configuration files referenced by file name in the global configuration path.
 * 
 */
public class GlobalConfigFileBasedLocator implements IConfigFileLocator {

    // ===========================================================================
    // Members
    // ===========================================================================
    private final String[] _fileExtensions;

    /**
     * Ctor.
     */
    public GlobalConfigFileBasedLocator() {
        // The default limits matches to the interface's XML extensions.
        this(XML_FILE_EXTENSIONS);
    }


    /**
     * Ctor.
     * 
     * @param argFileExtensions The file extensions with which files can be completed when searching for possible config
     *            file locations.
     */
    public GlobalConfigFileBasedLocator(String... argFileExtensions) {
        super();
        // The caller's array is kept as it is, so later changes to it affect later searches.
        _fileExtensions = argFileExtensions;
    }

    // ===========================================================================
    // Public Methods
    // ===========================================================================

    /* (non-Javadoc)
     * @see dtv.util.config.locator.IConfigFileLocator#getConfigSources(java.lang.String)
     */
    @Override
    public List<IConfigSource> getConfigSources(String argConfigName) {
        List<IConfigSource> configSources = new ArrayList<>();

        List<String> configRoots = new ArrayList<>();

        // Roots are taken from applicable elements in enum declaration order, then store
        // overrides; sources come back in that order.
        for (GlobalConfigPathElement element : GlobalConfigPathElement.values()) {
            if (element.isApplicable()) {
                configRoots.addAll(element.getConfigPathEntries());
            }
        }

        // Append the legacy Store Overrides.
        configRoots.addAll(ClassPathUtils.getStoreConfigOverridePaths(CommonConstants.getRetailLocationId()));

        for (String configRoot : configRoots) {
            final List<URL> foundUrls = new ArrayList<>();
            String possibleLocation = configRoot + "/" + argConfigName;
            boolean fileFound = ClassPathUtils.addLocation(possibleLocation, foundUrls, _fileExtensions);

            // Only the first located URL per root is kept, so each root gives at most one source.
            if (fileFound) {
                UrlConfigSource configSource = new UrlConfigSource(foundUrls.get(0), configRoot);
                configSources.add(configSource);
            }
        }

        return configSources;
    }

}
