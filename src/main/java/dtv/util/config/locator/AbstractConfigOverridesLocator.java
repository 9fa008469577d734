package dtv.util.config.locator;

import dtv.util.ClassPathUtils;
import dtv.util.config.IConfigSource;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Configuration file locator which gathers files based on the configuration file overrides specification for the
 * workstation.
 * 
 */
public abstract class AbstractConfigOverridesLocator implements IConfigFileLocator {

    // ===========================================================================
    // Constants
    // ===========================================================================

    /**
     * Logger
     */
    private static final Logger LOG = LogManager.getLogger(IConfigFileLocator.class);
    // ===========================================================================
    // Members
    // ===========================================================================
    private long _workstationId;

    /**
     * Ctor.
     * 
     * @param argWorkstationId The workstation id
     */
    public AbstractConfigOverridesLocator(long argWorkstationId) {
        super();
        _workstationId = argWorkstationId;
    }

    // ===========================================================================
    // Public Methods
    // ===========================================================================

    /* (non-Javadoc)
     * @see dtv.util.config.locator.IConfigFileLocator#getConfigSources(java.lang.String)
     */
    @Override
    public final List<IConfigSource> getConfigSources(String argConfigName) {

        // These are the workstation's override roots; subclasses return matches in the order of
        // these roots.
        List<String> overrideRoots = ClassPathUtils.getWorkstationConfigOverridePaths(_workstationId);

        // The subclass decides whether argConfigName is read as a file name or as a directory.
        List<IConfigSource> configSources = getExistingConfigSources(argConfigName, overrideRoots);

        // The guard skips the loop entirely when debug logging is off.
        if (LOG.isDebugEnabled()) {
            for (final IConfigSource configSource : configSources) {
                LOG.debug(() -> "Located file [" + configSource.getFullLocation()
                        + "] based on config path overrides specification.");
            }
        }
        return configSources;
    }

    /**
     * Search for existing locations
     * 
     * @param argConfigName Configuration filename
     * @param argOverridePaths Override paths for the workstation.
     * @return Config sources
     */
    protected abstract List<IConfigSource> getExistingConfigSources(String argConfigName, List<String> argOverridePaths);
}
