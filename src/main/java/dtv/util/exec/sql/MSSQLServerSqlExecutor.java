package dtv.util.exec.sql;

import dtv.util.exec.ProcessWrapper;

import java.io.File;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Runs a SQL file against SQL Server through <code>sqlcmd</code>: the file is sent as one batch ended by
 * <code>GO</code>, then <code>exit</code>.
 */
public class MSSQLServerSqlExecutor
    extends AbstractSqlExecutor {

  /** The prompt that sqlcmd prints when it waits for the first line of a batch. */
  private static final Pattern PROMPT = Pattern.compile("(^|\\s)1>$");
  /** SQL Server's error lines, and sqlcmd's own. */
  private static final Pattern MSG_PATTERN = Pattern.compile("Msg \\d+, Level \\d+, State \\d+");
  private static final Pattern SQLCMD_ERROR_PATTERN = Pattern.compile("Sqlcmd: Error:");

  private static final String BATCH_END_COMMAND = "GO";
  private static final String EXIT_COMMAND = "exit";

  @Override
  public void executeSql(File argSqlFile, String argHostname, String argDatabase,
      String argUsername, String argPassword, Map<String, String> argFilters)
          throws NativeSqlExecutionException {
    OracleSqlExecutor.ErrorHandler errorHandler =
        new OracleSqlExecutor.ErrorHandler(MSG_PATTERN, SQLCMD_ERROR_PATTERN);
    ProcessHandler runScriptHandler = new ProcessHandler(argSqlFile, errorHandler, argFilters);
    // sqlcmd connects when it starts, so its first prompt means it is ready for SQL.
    OracleSqlExecutor.runProcess(getClass(), runScriptHandler, errorHandler, "sqlcmd",
        "-S", argHostname, "-d", argDatabase, "-U", argUsername, "-P", argPassword);
  }

  /**
   * Sends the SQL at the first prompt and exit at the next one.
   */
  static class ProcessHandler
      extends ProcessWrapper.OutputHandler {

    private final StringBuilder _content = new StringBuilder();
    private final File _sqlFile;
    private final Map<String, String> _filters;
    private final OracleSqlExecutor.ErrorHandler _errorHandler;

    private ExecutionState _state = ExecutionState.INITIAL;

    ProcessHandler(File argSqlFile, OracleSqlExecutor.ErrorHandler argErrorHandler,
        Map<String, String> argFilters) {
      _sqlFile = argSqlFile;
      _errorHandler = argErrorHandler;
      _filters = argFilters;
    }

    @Override
    public void handleOutput(String argOutput, ProcessWrapper.OutputType argType) {
      if (!_errorHandler.hasErrorsYet()) {
        _content.append(argOutput);
        if (PROMPT.matcher(_content.toString().trim()).find()) {
          _content.setLength(0);

          switch (_state) {
            case INITIAL:
              executeSQL(_sqlFile, getWrapper(), _errorHandler, _filters);
              getWrapper().sendInput(BATCH_END_COMMAND);
              _state = ExecutionState.SQL_SENT;
              break;
            case SQL_SENT:
              getWrapper().sendInput(EXIT_COMMAND);
              _state = ExecutionState.EXIT_SENT;
              break;
            default:
              break;
          }
        }
      }
    }
  }
}
