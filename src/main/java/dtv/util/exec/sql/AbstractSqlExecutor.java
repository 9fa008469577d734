/*
 * Shared helpers for SQL executors. executeSQL reads a SQL file as UTF-8, passes each line through
 * replaceValues, and sends it as input to a running ProcessWrapper. ExecutionState names the steps
 * a process-driving handler moves through.
 */
package dtv.util.exec.sql;

import dtv.util.exec.ProcessWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Defines some common functionality used across SQLExecutor implementations.
 *
 *
 */
public abstract class AbstractSqlExecutor
    implements ISqlExecutor {

  private static final Logger _logger = LogManager.getLogger(AbstractSqlExecutor.class);

  /**
   * Possible states of execution while executing SQL using a {@link ProcessWrapper}
   */
  protected enum ExecutionState {
    INITIAL,
    CONNECTED,
    SQL_SENT,
    EXIT_SENT;
  }

  /**
   * Read errors are not rethrown. The message and the exception's class name go to argErrorHandler
   * as STDERR, and lines sent before the failure stay sent.
   */
  protected static void executeSQL(File argSqlFile, ProcessWrapper argWrapper,
      ProcessWrapper.OutputHandler argErrorHandler, Map<String, String> argFilters) {
    try (BufferedReader stream = new BufferedReader(new InputStreamReader(
        new FileInputStream(argSqlFile), StandardCharsets.UTF_8))) {
      String line = null;
      while ((line = stream.readLine()) != null) {
        String filteredLine = replaceValues(line, argFilters);
        argWrapper.sendInput(filteredLine);
      }
    } catch (IOException ex) {
      String errorString = "An error occurred when reading from SQL file ["
          + argSqlFile.getAbsolutePath() + "].";
      argErrorHandler.handleOutput(errorString + " " + ex.getClass().getSimpleName(),
          ProcessWrapper.OutputType.STDERR);
      _logger.error(errorString, ex);
    }
  }

  /**
   * Keys are replaced literally, not as regex patterns, in map iteration order, so a replacement
   * value that holds another key may be rewritten by a later entry.
   */
  protected static String replaceValues(String argInput, Map<String, String> argFilters) {
    String result = argInput;
    for (Map.Entry<String, String> entry : argFilters.entrySet()) {
      result = result.replace(entry.getKey(), entry.getValue());
    }
    return result;
  }

}
