package dtv.util.config;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Class that allows Xstore Data Files path to be set from outside of Xstore. The paths are defined as a single 
 * property separated by a ';'. For example:
 * d:\tlog-local\xstoredata\custom;d:\device\xstoredata
 * 
 * 
 */
public class XstoreDataFilesPath {
    /** Xstore data files property name. Use this property to override and add alternate paths */
    public static final String PROP_FILES_PATH = "xstore.files.path";
    
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static XstoreDataFilesPath propertyXstoreDataFilesPathSource_;
    
    /** Property that can be set to override XstoreDataFilesPath implementation */
    public static final String XSTOREDATA_FILESPATH_PROPERTY_SOURCE = XstoreDataFilesPath.class.getName() + "Impl";

    
    /**
     * Gets an instance of XstoreDataFilesPath
     * 
     * @return an instance of XstoreDataFilesPath
     */
    public static synchronized XstoreDataFilesPath getInstance() {
        
        if (propertyXstoreDataFilesPathSource_ == null) {
            initialzeXstoreDataFilesPath();
        }
        
        return propertyXstoreDataFilesPathSource_;
    }
    
    /**
     * The override class named by the property must be a subclass with a no-argument constructor.
     * Any failure, including a wrong type, falls back to the default implementation.
     */
    private static void initialzeXstoreDataFilesPath() {
        try {
            if (System.getProperties().containsKey(XSTOREDATA_FILESPATH_PROPERTY_SOURCE)) {
                propertyXstoreDataFilesPathSource_ = (XstoreDataFilesPath) Class.forName(System.getProperty(XSTOREDATA_FILESPATH_PROPERTY_SOURCE))
                                                                           .newInstance();
            } else {
                propertyXstoreDataFilesPathSource_ = new XstoreDataFilesPath();
            }
        } catch (Exception ex) {
            // ensure we can always obtain an instance
            propertyXstoreDataFilesPathSource_ = new XstoreDataFilesPath();
        }
    }
    
    /**
     * Gets a File object from the configured xstoredata directory.
     * 
     * @param argFileToFind The File to find.
     * @return A File from the configured xstoredata directory.
     */
    public File getFileFromXstoreDataPath(String argFileToFind) {
        // If no configured directory contains the file, the name is returned as a File relative to
        // the working directory.
        File file = new File(argFileToFind);
        
        String filesPath = getFilesPathDefinition();
        List<String> paths = Arrays.asList(filesPath.split(";"));
        
        // The loop does not stop at the first match, so the last matching directory wins. With
        // "a;b" and the file present in both, b's copy is returned.
        for (String path : paths) {
            File tmpFile = new File(path + File.separator + argFileToFind);
            if (tmpFile.exists()) {
                file = tmpFile;
            }
        }
        
        return file;
    }
    
    /**
     * Get the property that defines the files path.  
     * 
     * @return The configuration file location
     */
    protected String getFilesPathDefinition() {
        // Subclasses can override this to supply the ';'-separated list from another source.
        return System.getProperty(PROP_FILES_PATH, "");
    }
}
