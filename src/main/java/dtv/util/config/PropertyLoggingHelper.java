/*
 * Builds a plain-text diagnostic report of the runtime setup and appends it to a caller's
 * StringBuilder. getConfigurationInfo drives appendConfigurationInfo, which writes sections in a
 * fixed order: header, config path info from ConfigPathLogger, sorted system properties, sorted
 * environment, free disk space, base version, hotfix manifest, build date and Spring context
 * locations. appendMapSorted renders both the property map and the environment map. It splits
 * path-like values onto indented lines and passes each key line through
 * formatSystemPropertiesLine, which masks secret and encrypted values. All members are static and
 * share only the logger and the section separator.
 */
package dtv.util.config;

import dtv.util.DateUtils;
import dtv.util.StringUtils;
import dtv.util.config.locator.ConfigPathLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class for logging configuration or system information.
 * 
 */
public final class PropertyLoggingHelper {

    /**
     * Used only to report an IOException while reading a bundled resource, at WARN level, so a
     * read failure never stops the report.
     */
    private static final Logger LOG = LogManager.getLogger();
    /**
     * Section rule made of a newline, 60 asterisks and a newline; headings are written between two
     * of these.
     */
    private static final String SEPARATOR = StringUtils.NEW_LINE + StringUtils.fill("*", 60)
            + StringUtils.NEW_LINE;

    /**
     * Append the hotfixes file information.
     * 
     * @param argDestination Destination StringBuilder
     */
    public static void appendHotfixesInformation(StringBuilder argDestination) {
        appendResource(argDestination, "HOTFIXES", "/hotfix.manifest");
    }
    
    /**
     * Appends sorted map content to StringBuilder.
     *
     * @param argDestination Destination StringBuilder
     * @param argMap Map to dump
     */
    public static void appendMapSorted(StringBuilder argDestination, Map<? extends Object, ? extends Object> argMap) {
        // sort the keys
        Comparator<Map.Entry<? extends Object, ? extends Object>> comp = new Comparator<Map.Entry<? extends Object, ? extends Object>>() {
            @Override
            public int compare(Map.Entry<? extends Object, ? extends Object> entry1,
                    Map.Entry<? extends Object, ? extends Object> entry2) {
                // Keys are compared by their string form, so both Properties (Object keys) and the
                // environment map (String keys) come out in alphabetical key order.
                return entry1.getKey().toString().compareTo(entry2.getKey().toString());
            }
        };
        // The TreeSet uses this comparator, so two entries whose keys print as the same text count
        // as one, and only the first one added is kept.
        Set<Map.Entry<? extends Object, ? extends Object>> sorted = new TreeSet<Map.Entry<? extends Object, ? extends Object>>(comp);
        sorted.addAll(argMap.entrySet());

        for (Map.Entry<? extends Object, ? extends Object> e : sorted) {
            String key = (String) e.getKey();
            String value = (String) e.getValue();
            // A result of 0 means the value is not split; see getPathSeparator.
            char separator = getPathSeparator(key, value);
            
            // Non-path entries become a single line, "key = value" or its masked form.
            if (separator == 0) {
                argDestination.append(StringUtils.NEW_LINE);
                formatSystemPropertiesLine(argDestination, key, value);
                continue;
            }
            
            String[] values = StringUtils.split(value, separator);

            // The first part stays on the key's line; if the split yields no parts, the whole
            // value is used instead.
            value = values.length == 0 ? value : values[0];
            argDestination.append(StringUtils.NEW_LINE);

            formatSystemPropertiesLine(argDestination, key, value);

            // Remaining parts each go on their own line, indented five spaces. Example on a ':'
            // platform: java.library.path = /a:/b:/c gives "java.library.path = /a", then "
            // /b" and "     /c".
            for (int i = 1; i < values.length; i++) {
                argDestination.append(StringUtils.NEW_LINE);
                argDestination.append("     ").append(values[i]);
            }
        }
    }
    
    /**
     * Dumps System Properties into the StringBuilder.
     *
     * @param argDestination Destination StringBuilder
     */
    public static void appendSystemProperties(StringBuilder argDestination) {
        // Each property is written on its own line, in key order, with a newline before every
        // entry.
        appendMapSorted(argDestination, System.getProperties());
    }

    /**
     * Get a versioning information string without log formatting.
     * 
     * @param argSpringContextLocations The spring context XML files used to instantiate the application context.
     * @return the version information
     */
    public static String getConfigurationInfo(String[] argSpringContextLocations) {
        // Uses the version and build date loaded by VersionInfo, under a fixed startup header.
        VersionInfo vi = new VersionInfo().load();
        
        return appendConfigurationInfo(new StringBuilder(1024), argSpringContextLocations, 
                "APPLICATION CONTEXT STARTING ...", vi.getVersion(), vi.getBuiltDate()).toString();
    }

    /**
     * Get a versioning information string without log formatting.
     * 
     * @param argSpringContextLocations   The spring context XML files used to instantiate the application context.
     * @param argHeader                   The information header value.
     * @param argBaseVersion              The application's base version.
     * @param argBuildDate                The date/time the application build was run.
     * @return The version information.
     */
    public static String getConfigurationInfo(String[] argSpringContextLocations, String argHeader, 
            String argBaseVersion, Date argBuildDate) {
        // The date is formatted as ISO date-time here because the shared writer only takes
        // strings; a null date leaves out the " BUILT" part.
        return appendConfigurationInfo(new StringBuilder(1024), argSpringContextLocations, argHeader, 
                argBaseVersion, argBuildDate == null ? null : DateUtils.formatIsoDateTime(argBuildDate)).toString();
    }
    
    /**
     * Appends after any existing content without clearing it, and returns the same builder so
     * callers can call toString directly.
     */
    private static StringBuilder appendConfigurationInfo(StringBuilder argDestination, String[] argSpringContextLocations,
            String argHeader, String argBaseVersion, String argBuildDate) {
        
        argDestination.append(StringUtils.NEW_LINE);
        argDestination.append(argHeader);
        argDestination.append(StringUtils.NEW_LINE);
        
        // The default ConfigPathLogger leaves out the per-workstation paths, so only global and
        // store paths appear here.
        new ConfigPathLogger().appendConfigPathInfo(argDestination);
        
        argDestination.append(SEPARATOR);
        argDestination.append("SYSTEM PROPERTIES");
        argDestination.append(SEPARATOR);
        argDestination.append(StringUtils.NEW_LINE);
        
        argDestination.append("Loaded system.properties from: ");
        // StringBuilder writes "null" when this property is unset.
        argDestination.append(System.getProperty("dtv.system.properties.location"));
        argDestination.append(StringUtils.NEW_LINE);
        argDestination.append(StringUtils.NEW_LINE);
        argDestination.append("CONTENTS:");

        appendSystemProperties(argDestination);
        
        argDestination.append(StringUtils.NEW_LINE);
        argDestination.append(SEPARATOR);
        argDestination.append("SYSTEM ENVIRONMENT");
        argDestination.append(SEPARATOR);

        appendMapSorted(argDestination, System.getenv());
        
        argDestination.append(StringUtils.NEW_LINE);
        argDestination.append(StringUtils.NEW_LINE);
        
        argDestination.append("Free space: ");
        try {
            // Reports the unallocated space of the file store holding the current working
            // directory. An IOException is written inline as UNKNOWN with the exception text
            // instead of aborting the report.
            long freespace = Files.getFileStore(new File(".").toPath()).getUnallocatedSpace();
            argDestination.append(StringUtils.byteCountToHumanReadible(freespace));
        } catch (IOException ex) {
            argDestination.append("UNKNOWN (").append(ex).append(")");
        }
        
        argDestination.append(StringUtils.NEW_LINE);
        argDestination.append(SEPARATOR);
        argDestination.append(StringUtils.NEW_LINE);

        if (argBaseVersion != null) {
            argDestination.append("BASE VERSION: ");
            StringBuilder sb = new StringBuilder();
            sb.append(argBaseVersion);
            
            // Drops trailing '-' and ' ' characters from the version before printing it. Example:
            // "1.0.0-- " has length 8; the loop drops ' ', '-' and '-', stops at '0', and leaves
            // "1.0.0". A version made only of dashes and spaces prints nothing after the label.
            int length = sb.length();
            for (int i = length - 1; i >= 0; i--) {
                char c = sb.charAt(i);
                if (c == '-' || c == ' ') {
                    length--;
                } else {
                    break;
                }
             }
            argDestination.append(sb.substring(0, length));
        }
        
        // The hotfix block sits between the version and the build date, so when a manifest is
        // present " BUILT ..." follows that block rather than the version text.
        appendHotfixesInformation(argDestination);

        if (argBuildDate != null) {
            argDestination.append(" BUILT ");
            argDestination.append(argBuildDate);
        }
        
        argDestination.append(StringUtils.NEW_LINE);        
        // The Spring section comes last and is skipped when the locations array is null.
        appendSpringConfigurations(argDestination, argSpringContextLocations);
        
        return argDestination;
    }
    
    /**
     * Reads the classpath resource fully, decodes it as UTF-8 and appends it under a header framed
     * by separators. Nothing is written when the resource is absent, has zero bytes or is empty by
     * StringUtils.isEmpty. An IOException is logged and swallowed, and try-with-resources closes
     * the stream either way.
     */
    private static void appendResource(StringBuilder argDestination, String argHeader, String argResource) {
        try (InputStream stream = PropertyLoggingHelper.class.getResourceAsStream(argResource)) {
            if (stream != null) {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                IOUtils.copy(stream, result);
                if (result.size() > 0) {
                    String resourceContent = new String(result.toByteArray(), StandardCharsets.UTF_8);
                    if (!StringUtils.isEmpty(resourceContent)) {
                        argDestination.append(StringUtils.NEW_LINE);
                        argDestination.append(SEPARATOR);
                        argDestination.append(argHeader);
                        argDestination.append(SEPARATOR);
                        argDestination.append(resourceContent);
                        argDestination.append(StringUtils.NEW_LINE);
                    }                        
                }
            }
        } catch (IOException ex) {
            LOG.catching(Level.WARN, ex);
        }
    }
    
    private static void appendSpringConfigurations(StringBuilder argDestination, String[] argSpringContextLocations) {
        if (argSpringContextLocations != null) {
            argDestination.append(StringUtils.NEW_LINE);
            argDestination.append("ACTIVE PROFILES: ");
            // "<NONE>" is shown when spring.profiles.active is unset.
            argDestination.append(System.getProperty("spring.profiles.active", "<NONE>"));
            argDestination.append(SEPARATOR);
            argDestination.append("Configured spring context locations (");
            // The location count is written before the list, and each location goes on its own
            // tab-indented line.
            argDestination.append(String.valueOf(argSpringContextLocations.length));
            argDestination.append("):");

            for (String file : argSpringContextLocations) {
                argDestination.append(StringUtils.NEW_LINE).append('\t').append(file);
            }
            argDestination.append(SEPARATOR);
            argDestination.append(StringUtils.NEW_LINE);
        }
    }    

    /**
     * Private, so the class is used only through its static methods.
     */
    private PropertyLoggingHelper() {
    }

    /**
     * Checks run in order and the first match wins: the salt key, the full command line, values
     * with the marker prefix, then keys ending in .password or .pwd. Anything else prints as "key
     * = value".
     */
    private static void formatSystemPropertiesLine(StringBuilder argDestination, String argKey, String argValue) {
        if ("dtv.CustomerId.salt".equals(argKey)) { // always hide the salt
            argDestination.append("dtv.CustomerId.salt").append(" = <hidden>");
            return;
        } else if ("sun.java.command".equals(argKey)) { // hide encrypted values and the salt in the command line
            // Each space-separated token of the command line is checked on its own. A token with
            // the marker prefix becomes <encrypted>, and one equal to the salt becomes <hidden>;
            // all other tokens stay readable.
            String salt = System.getProperty("dtv.CustomerId.salt", "");
            argDestination.append("sun.java.command").append(" =");
            for (String part : StringUtils.split(argValue, ' ')) {
                if (part.startsWith("Pj4+")) {
                    argDestination.append(" <encrypted>");
                } else if (part.equals(salt)) {
                    argDestination.append(" <hidden>");
                } else {
                    argDestination.append(" ").append(part);
                }
            }            
        } else if (argValue.startsWith("Pj4+")) {
            // The value-prefix check comes before the key-suffix check, so an encrypted password
            // shows as <encrypted> rather than <hidden>.
            argDestination.append(argKey).append(" = <encrypted>");
            // hide *.password or *.pwd
        } else if (argKey.endsWith(".password")
                || argKey.endsWith(".pwd")) {
            argDestination.append(argKey).append(" = <hidden>");
        } else {
            argDestination.append(argKey).append(" = ").append(argValue);
        }
    }

    private static char getPathSeparator(String argKey, String argValue) {
        // Any key containing "path" in any case, such as java.class.path or PATH, is split on the
        // platform path.separator (';' on Windows, ':' elsewhere). Every other key returns 0.
        if (argKey.toLowerCase().contains("path")) {
            return System.getProperty("path.separator").charAt(0);
        } 
        return (char)0;
    }

}
