package dtv.util.exec.sql;

import java.io.File;
import java.util.Map;

/**
 * Runs a SQL file against a database through the database's own command line client.
 */
public interface ISqlExecutor {
  /**
   * @param argFilters each key found in a SQL line is replaced by its value
   */
  void executeSql(File argSqlFile, String argHostname, String argDatabase, String argUsername,
      String argPassword, Map<String, String> argFilters) throws NativeSqlExecutionException;
}
