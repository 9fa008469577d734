/*
 * Finds at most one config file per workstation override root by trying the given name with the
 * XML file extensions. The matches go back to the base class, which supplies the roots and logs
 * the results.
 */
package dtv.util.config.locator;

import dtv.util.ClassPathUtils;
import dtv.util.config.IConfigSource;
import dtv.util.config.UrlConfigSource;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Configuration locator which locates configuration files referenced by file name in the workstation override paths.
 * 
 */
public class ConfigOverridesFileBasedLocator extends AbstractConfigOverridesLocator {

    public ConfigOverridesFileBasedLocator(long argWorkstationId) {
        super(argWorkstationId);
    }

    /* (non-Javadoc)
     * @see dtv.util.config.locator.AbstractConfigOverridesLocator#getExistingConfigSources(java.lang.String, java.util.List)
     */
    @Override
    protected List<IConfigSource> getExistingConfigSources(String argConfigName, List<String> argOverridePaths) {
        List<IConfigSource> results = new ArrayList<>();

        for (String overrideRoot : argOverridePaths) {
            // A fresh list for each root means get(0) is this root's match and never one from an
            // earlier root. Only the first URL located is used.
            final List<URL> locatedFileUrls = new ArrayList<>();
            String filePath = overrideRoot + "/" + argConfigName;

            boolean found = ClassPathUtils.addLocation(filePath, locatedFileUrls, XML_FILE_EXTENSIONS);

            if (found) {
                results.add(new UrlConfigSource(locatedFileUrls.get(0), overrideRoot));
            }
        }
        return results;
    }
}
