/*
 * Collects every XML file inside a named directory under each workstation override root and wraps
 * each file as a config source tagged with its root. The base class supplies the override roots
 * and logs the results.
 */
package dtv.util.config.locator;

import dtv.util.ClassPathUtils;
import dtv.util.EndsWithNameFilter;
import dtv.util.config.IConfigSource;
import dtv.util.config.UrlConfigSource;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Configuration locator which locates configuration files referenced ONLY via search in a directory.
 * 
 */
public class ConfigOverridesDirectoryBasedLocator extends AbstractConfigOverridesLocator {

    public ConfigOverridesDirectoryBasedLocator(long argWorkstationId) {
        super(argWorkstationId);
    }

    /* (non-Javadoc)
     * @see dtv.util.config.locator.AbstractConfigOverridesLocator#getExistingConfigSources(java.lang.String, java.util.List)
     */
    @Override
    protected List<IConfigSource> getExistingConfigSources(String argDirName, List<String> argOverridePaths) {
        List<IConfigSource> results = new ArrayList<>();

        // Results follow the order of the override paths, and one root may contribute many files.
        for (String overridePath : argOverridePaths) {
            // Here argDirName names a directory, not a file. Example: root "ovr/ws1" and name
            // "menus" searches "ovr/ws1/menus".
            String filePath = overridePath + "/" + argDirName;
            URL[] fileUrlsForPath = ClassPathUtils.getPackageContents(EndsWithNameFilter.XML_EXTENSION_NAME_FILTER,
                    filePath, true);

            for (URL foundUrl : fileUrlsForPath) {
                results.add(new UrlConfigSource(foundUrl, overridePath));
            }
        }
        return results;
    }
}
