/*
 * Command-line entry point that picks an ISqlExecutor by platform name and loads optional
 * properties and filter files named by system properties. It then resolves variables and
 * encryption in the credentials and filter values, and runs the SQL file. Each failure path logs
 * and exits with a non-zero status. Variables are replaced before decryptIfEncrypted runs, so the
 * decrypter sees the substituted value.
 */
package dtv.util.exec.sql;

import dtv.util.StringUtils;
import dtv.util.crypto.DtvDecrypter;
import dtv.util.crypto.IDtvDecrypter;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main entry point for executing a SQL file against a target database.
 *
 *
 */
public class SqlFileExecutor {

  /**
   * Main method for SQL file execution. <br/>
   * Usage: <br/>
   * {@code SqlFileExecutor <platform> <host> <database> <username> <password> <sql_file_path> }
   * 
   * @param args
   *          command line args
   */
  public static void main(String[] args) {
    Logger logger = LogManager.getLogger(SqlFileExecutor.class);
    // Exactly six arguments are required; any other count exits with status 1 before any file is
    // read.
    if (args.length != 6) {
      logger.error("Invalid arguments detected.");
      logger.error("Usage:");
      logger.error("SqlFileExecutor <platform> <hostname> <database name> <username> <password> "
          + "<sql file>");
      System.exit(1);
    }

    String platformType = args[0];
    String hostname = args[1];
    String databaseName = args[2];
    String username = args[3];
    String password = args[4];
    String sqlFilePath = args[5];

    // get database platform
    ISqlExecutor executor = null;
    // Platform names compare case-insensitively; both mssql names share one executor, as do both
    // oracle names.
    if ("mssql".equalsIgnoreCase(platformType) || "mssql-unicode".equalsIgnoreCase(platformType)) {
      executor = new MSSQLServerSqlExecutor();
    } else if ("oracle".equalsIgnoreCase(platformType)
        || "oraclepdb".equalsIgnoreCase(platformType)) {
      executor = new OracleSqlExecutor();
    } else {
      // unknown platform
      logger.error("Database platform [" + platformType + "] is not recognized.");
      // System.exit does not return normally, so executor is non-null past this branch.
      System.exit(-1);
    }

    try {
      File sqlFile = new File(sqlFilePath);
      // A missing file exits here with -1 and does not reach the catch below.
      if (!sqlFile.exists()) {
        logger.error("SQL file [" + sqlFile.getAbsolutePath() + "] could not be found.");
        System.exit(-1);
      }

      IDtvDecrypter decrypter = DtvDecrypter.getInstance("config");

      // load and filter contents.
      String propertyFile = System.getProperty("property.file.path");
      // Without the property.file.path system property this is an empty Properties.
      Properties properties = loadProperties(propertyFile);
      String filterFile = System.getProperty("filter.file.path");
      Map<String, String> filters = loadFilters(filterFile, properties, decrypter);
      
      username = StringUtils.replaceVariables(username, properties); // replace variables, if any
      password = StringUtils.replaceVariables(password, properties);

      // username and password may be encrypted, so decrypt them
      username = decrypter.decryptIfEncrypted(username);
      password = decrypter.decryptIfEncrypted(password);

      // execute
      try {
        executor.executeSql(sqlFile, hostname, databaseName, username, password, filters);
      }  catch (NativeSqlExecutionException ex) {
        logger.error("SQL Execution did not complete successfully.", ex);
        // NativeSqlExecutionException gets its own message here; any other exception reaches the
        // outer catch.
        System.exit(1);
      }
    } catch (Exception ex) {
      logger.error("An unexpected exception occurred during SQL Execution.", ex);
      System.exit(1);
    }
  }

  /**
   * Each filter value has property variables replaced and is then decrypted if encrypted, while
   * keys stay as written. A null path gives an empty map, which leaves SQL lines unchanged.
   */
  private static Map<String, String> loadFilters(String argFilterFilePath, Properties argProperties,
      IDtvDecrypter argDecrypter) throws IOException {
    Properties filterProps = loadProperties(argFilterFilePath);

    Map<String, String> filters = new HashMap<>();
    for (Map.Entry<Object, Object> entry : filterProps.entrySet()) {
      String value = entry.getValue().toString();
      value = StringUtils.replaceVariables(value, argProperties);
      value = argDecrypter.decryptIfEncrypted(value);
      filters.put(entry.getKey().toString(), value);
    }
    return filters;
  }

  private static Properties loadProperties(String argPropertyFilePath)
      throws IOException {
    Properties properties = new Properties();
    // A null path is not an error and yields empty properties, but a path to a missing file throws
    // from FileReader.
    if (argPropertyFilePath != null) {
      File propertyFile = new File(argPropertyFilePath);
      try (Reader reader = new FileReader(propertyFile)) {
        properties.load(reader);
      }
    }

    return properties;
  }

}
