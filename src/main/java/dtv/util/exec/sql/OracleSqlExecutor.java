package dtv.util.exec.sql;

import dtv.util.exec.ProcessWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class OracleSqlExecutor
    extends AbstractSqlExecutor {

  private static final String CONNECTION_STRING = "conn %s/\"%s\"@%s/%s";
  private static final String SYSDBA_CONNECTION_STRING = "conn %s/\"%s\"@%s/%s as sysdba";
  private static final String OS_CONNECTION_STRING = "conn / as sysdba";
  
  /**
   * The prompt that sqlplus prints when it is ready for the next command. Buffered output is
   * compared against it after trimming.
   */
  private static final String SQL_COMMAND_LINE = "\nSQL>";

  private static final String COMMIT_COMMAND = "commit;";
  private static final String EXIT_COMMAND = "exit";

  @Override
  public void executeSql(File argSqlFile, String argHostname, String argDatabase,
      String argUsername, String argPassword, Map<String, String> argFilters)
          throws NativeSqlExecutionException {
    ErrorHandler errorHandler = new ErrorHandler();
    ProcessHandler runScriptHandler = new ProcessHandler(argSqlFile, argUsername, argPassword,
        argHostname, argDatabase, errorHandler, argFilters);
    
    runProcess(getClass(), runScriptHandler, errorHandler, "sqlplus", "/nolog");
  }

  /**
   * Runs the database client with the two handlers, and fails on a non-zero exit code or on errors
   * that the error handler saw.
   */
  static void runProcess(Class<?> argExecutor, ProcessWrapper.OutputHandler argHandler,
      ErrorHandler errorHandler, String... argCommand) throws NativeSqlExecutionException {
    try {
      // sqlplus starts with /nolog, so nothing connects until the INITIAL state sends the conn
      // command. Both handlers receive every piece of output.
      ProcessWrapper wrapper = new ProcessWrapper(
          Arrays.asList(argHandler, errorHandler), true, argCommand);
      int returnCode = wrapper.waitFor();
      // A non-zero exit fails the run before any parsed errors are checked.
      if (returnCode != 0) {
        throw new NativeSqlExecutionException(
            "A non-zero return code " + returnCode + " was returned during SQL Execution.");
      }

      // A run that exits with 0 still fails if ORA- or SP2- lines appeared on stdout or anything
      // appeared on stderr.
      List<String> errors = errorHandler.getErrors();
      if (!errors.isEmpty()) {
        String errorString = errors.stream().collect(Collectors.joining(System.lineSeparator()));
        throw new NativeSqlExecutionException(
            "Errors occurred during SQL execution:" + System.lineSeparator() + errorString);
      }
    } catch (IOException | InterruptedException ex) {
      throw new NativeSqlExecutionException(
          "An exception occurred when executing sql using " + argExecutor.getName(), ex);
    }
  }

  /**
   * Parses output, returning all lines that match one of the supplied patterns. Contents may be
   * added via the {@link #addContent(CharSequence)} method, and output may be taken via
   * {@link #getMatchingLines(boolean)}.
   */
  static class BatchingOutputParser {

    private static final Pattern NEW_LINES = Pattern.compile("[\r\n]+");

    private final StringBuilder _builder = new StringBuilder();
    private final Matcher _lineMatcher = NEW_LINES.matcher("");

    private final Matcher[] _matchers;

    /**
     * Creates new BatchingOutputParser.
     * 
     * @param argPatterns
     *          patterns to match against
     */
    BatchingOutputParser(Pattern... argPatterns) {
      _matchers = new Matcher[argPatterns.length];
      for (int i = 0; i < argPatterns.length; i++) {
        _matchers[i] = argPatterns[i].matcher("");
      }
    }

    /**
     * Adds data to internal buffer for processing. Complete lines are consumed by
     * {@link #getMatchingLines(boolean)}; an unterminated trailing line is only consumed when it
     * is called with a value of {@code true}.
     * 
     * @param argCharacters
     *          the buffer contents
     */
    public void addContent(CharSequence argCharacters) {
      _builder.append(argCharacters);
    }

    /**
     * Processes the contents of the buffer for lines matching patterns, and returns a list of
     * matching lines.
     * 
     * @param argConsiderEnd
     *          if the end of the buffer should be considered a potential line
     * @return list of matching lines, empty if none.
     */
    public List<String> getMatchingLines(boolean argConsiderEnd) {
      List<String> matches = new ArrayList<String>();
      // Each pass takes the text before the first run of CR/LF characters and drops it together
      // with its terminator. For "a\r\nb\nc" this yields "a" and "b" and leaves "c" buffered.
      while (_lineMatcher.reset(_builder).find()) {
        CharSequence line = _builder.subSequence(0, _lineMatcher.start());
        if (lineMatches(line)) {
          matches.add(line.toString());
        }
        _builder.delete(0, _lineMatcher.end());
      }
      // Only a final flush tests the unterminated tail. Otherwise a partial line could miss a
      // pattern that is split across two chunks.
      if (argConsiderEnd) {
        if (lineMatches(_builder)) {
          matches.add(_builder.toString());
        }
        _builder.setLength(0);
      }
      return matches;
    }

    private boolean lineMatches(CharSequence argLine) {
      for (Matcher matcher : _matchers) {
        // find() rather than matches(), so an error code anywhere in the line counts.
        if (matcher.reset(argLine).find()) {
          return true;
        }
      }
      return false;
    }

  }

  /**
   * Output handler that uses parsing to determine if an error has occurred at any point during
   * output. Errors appearing on stderr are all considered failures, while errors appearing on
   * stdout are looked for and returned. If no errors are seen on which to fail, then it will allow
   * the execution to proceed.
   * 
   */
  static class ErrorHandler
      extends ProcessWrapper.OutputHandler {

    // look for ORA or SP2 errors.
    private static final Pattern ORA_PATTERN = Pattern.compile("ORA-\\d{3,5}:");
    private static final Pattern SP2_PATTERN = Pattern.compile("SP2-\\d{3,5}:");

    private final BatchingOutputParser _parser;
    private final List<String> _stdOutErrorCollector = new ArrayList<>();
    private final StringBuilder _stdErrorCollector = new StringBuilder();

    ErrorHandler() {
      this(ORA_PATTERN, SP2_PATTERN);
    }

    /** @param argPatterns the patterns of the error lines on stdout */
    ErrorHandler(Pattern... argPatterns) {
      _parser = new BatchingOutputParser(argPatterns);
    }

    @Override
    public void handleOutput(String argOutput, ProcessWrapper.OutputType argType) {
      if (argType == ProcessWrapper.OutputType.STDERR) {
        _stdErrorCollector.append(argOutput);
      } else {
        _parser.addContent(argOutput);
        List<String> lines = _parser.getMatchingLines(false);
        _stdOutErrorCollector.addAll(lines);
      }

      // Once any error is seen, exit is sent right away. It is sent again on every later chunk
      // while errors remain.
      if (hasErrorsYet()) {
        getWrapper().sendInput(EXIT_COMMAND);
      }
    }

    /**
     * @return a list of errors that occurred during execution.
     */
    protected List<String> getErrors() {
      // flush the buffer
      List<String> allErrors = new ArrayList<>();
      // Flushes the unterminated tail so a final error line without a newline is still reported.
      // Repeated calls add that tail only once, because the buffer is cleared.
      _stdOutErrorCollector.addAll(_parser.getMatchingLines(true));
      allErrors.addAll(_stdOutErrorCollector);

      if (_stdErrorCollector.length() > 0) {
        // Stderr is split into lines, and runs of CR/LF produce no empty entries between lines.
        String[] stdErrLines = BatchingOutputParser.NEW_LINES.split(_stdErrorCollector);
        allErrors.addAll(Arrays.asList(stdErrLines));
      }

      return allErrors;
    }

    /**
     * @return <code>true</code> if errors have been encountered during execution up to this point,
     *         <code>false</code> otherwise.
     */
    protected boolean hasErrorsYet() {
      return (_stdErrorCollector.length() > 0) || (_stdOutErrorCollector.size() > 0);
    }
  }

  /**
   * Implementation feels wrong, should be better way to handle state tracking.
   * 
   */
  static class ProcessHandler
      extends ProcessWrapper.OutputHandler {

    private final StringBuilder _content = new StringBuilder();
    private final String _password;
    private final File _sqlFile;
    private final String _username;
    private final String _hostname;
    private final String _database;
    private final Map<String, String> _filters;
    private final ErrorHandler _errorHandler;

    private ExecutionState _state = ExecutionState.INITIAL;

    ProcessHandler(File argSqlFile, String argUsername, String argPassword, String argHostname,
        String argDatabase, ErrorHandler argErrorHandler, Map<String, String> argFilters) {
      _password = argPassword;
      _sqlFile = argSqlFile;
      _errorHandler = argErrorHandler;
      _username = argUsername;
      _hostname = argHostname;
      _database = argDatabase;
      _filters = argFilters;
    }

    @Override
    public void handleOutput(String argOutput, ProcessWrapper.OutputType argType) {
      // After an error the state machine stops, so no further SQL, commit or exit is sent from
      // here. The error handler's exit ends the session instead.
      if (!_errorHandler.hasErrorsYet()) {
        _content.append(argOutput);
        // Whole command output is accumulated until the prompt appears. Then the buffer is
        // cleared, so every prompt advances the state by exactly one step.
        if (_content.toString().trim().endsWith(SQL_COMMAND_LINE)) {
          // reset for next command
          _content.setLength(0);

          switch (_state) {
            case INITIAL:
              // process was invoked, and the first prompt has been detected, so connect
              // OS-auth takes precedence over sysdba, which takes precedence over a plain connect
              String conn = (Boolean.getBoolean("as.sysdba")) ? SYSDBA_CONNECTION_STRING : CONNECTION_STRING;
              // With os.auth set, the format string has no placeholders and the credentials are
              // ignored.
              conn = (Boolean.getBoolean("os.auth")) ? OS_CONNECTION_STRING : conn;
              getWrapper().sendInput(
                  String.format(conn, _username, _password, _hostname, _database));

              _state = ExecutionState.CONNECTED;
              break;
            case CONNECTED:
              // connected, ready to issue batch SQL
              executeSQL(_sqlFile, getWrapper(), _errorHandler, _filters);

              // add commit;
              getWrapper().sendInput(COMMIT_COMMAND);
              _state = ExecutionState.SQL_SENT;
              break;
            case SQL_SENT:
              // sql has been sent, now exit
              getWrapper().sendInput(EXIT_COMMAND);
              _state = ExecutionState.EXIT_SENT;
              break;
            // EXIT_SENT has nothing more to send, so further prompts are ignored.
            default:
              break;
          }
        }
      }
    }
  }

}
