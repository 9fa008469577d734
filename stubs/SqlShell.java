/*
 * Stand-in for the database command line clients sqlplus and sqlcmd, which these machines lack.
 * It speaks the part of their prompt protocol that OracleSqlExecutor and MSSQLServerSqlExecutor
 * use, and hands each statement to an embedded H2 database (MODE=Oracle or MODE=MSSQLServer) kept
 * in files under $STUB_DB_DIR (default ~/.sql-stubs), one per host and database. Failures are
 * written as "ORA-nnnnn: ..." or "Msg n, Level 16, State 1, ..." lines. Started by the scripts
 * stubs/sqlplus and stubs/sqlcmd.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SqlShell {
  private final boolean _oracle;
  private Connection _connection;
  private String _host = "";

  private SqlShell(boolean argOracle) {
    _oracle = argOracle;
  }

  public static void main(String[] args) throws Exception {
    SqlShell shell = new SqlShell("oracle".equals(args[0]));
    System.exit(shell._oracle ? shell.runSqlplus() : shell.runSqlcmd(args));
  }

  private int runSqlplus() throws Exception {
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    prompt("SQL stand-in (H2)\n\nSQL> ");
    StringBuilder statement = new StringBuilder();
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      String trimmed = line.trim();
      if (statement.length() == 0 && trimmed.equalsIgnoreCase("exit")) {
        return 0;
      } else if (statement.length() == 0 && trimmed.toLowerCase().startsWith("conn ")) {
        // conn user/"password"@host/db [as sysdba], or conn / as sysdba: the operating system's user, with no
        // password, on the local instance $ORACLE_SID
        java.util.regex.Matcher m = java.util.regex.Pattern
            .compile("conn\\s+(?:([^/]+)/\"(.*)\"@([^/]+)/(\\S+)|/)(\\s+as\\s+sysdba)?").matcher(trimmed);
        prompt((!m.matches() ? "SP2-0306: Invalid option."
            : m.group(1) != null ? connect(m.group(3), m.group(4), m.group(1), m.group(2))
            : connect("localhost", System.getenv().getOrDefault("ORACLE_SID", "ORCL"), System.getProperty("user.name"), ""))
            + "\n\nSQL> ");
      } else if (trimmed.equals("/") || trimmed.endsWith(";")) {
        statement.append(trimmed.equals("/") ? "" : line.substring(0, line.lastIndexOf(';')));
        prompt(execute(statement.toString()) + "\n\nSQL> ");
        statement.setLength(0);
      } else if (!trimmed.isEmpty() || statement.length() > 0) {
        statement.append(line).append('\n');
      }
    }
    return 0;
  }

  private int runSqlcmd(String[] args) throws Exception {
    String host = "", db = "", user = "", password = "";
    for (int i = 1; i + 1 < args.length; i += 2) {
      switch (args[i]) {
        case "-S": host = args[i + 1]; break;
        case "-d": db = args[i + 1]; break;
        case "-U": user = args[i + 1]; break;
        case "-P": password = args[i + 1]; break;
        default: break;
      }
    }
    String refused = connect(host, db, user, password);
    if (_connection == null) {
      prompt(refused + "\n");
      return 1;
    }
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    StringBuilder batch = new StringBuilder();
    int lineNo = 1;
    prompt("1> ");
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      String trimmed = line.trim();
      if (trimmed.equalsIgnoreCase("exit") || trimmed.equalsIgnoreCase("quit")) {
        return 0;
      } else if (trimmed.equalsIgnoreCase("go")) {
        StringBuilder out = new StringBuilder();
        // statements end with ';' at the end of a line, or with the batch
        for (String sql : batch.toString().split(";[ \t]*(\r?\n|$)")) {
          if (!sql.isBlank()) {
            out.append(execute(sql)).append('\n');
          }
        }
        batch.setLength(0);
        lineNo = 1;
        prompt(out + "1> ");
      } else {
        batch.append(line).append('\n');
        prompt(++lineNo + "> ");
      }
    }
    return 0;
  }

  /** @return the client's answer to a connection */
  private String connect(String argHost, String argDb, String argUser, String argPassword) {
    try {
      if (_connection != null) {
        _connection.close();
      }
      File dir = new File(System.getenv().getOrDefault("STUB_DB_DIR",
          System.getProperty("user.home") + "/.sql-stubs"), argHost);
      String url = "jdbc:h2:file:" + new File(dir, argDb).getAbsolutePath() + ";MODE="
          + (_oracle ? "Oracle" : "MSSQLServer");
      _connection = DriverManager.getConnection(url, argUser, argPassword);
      _host = argHost;
      return _oracle ? "Connected." : "";
    } catch (SQLException ex) {
      _connection = null;
      return _oracle ? "ORA-01017: invalid username/password; logon denied"
          : "Msg 18456, Level 14, State 1, Server " + argHost + ", Line 1\nLogin failed for user '" + argUser + "'.";
    }
  }

  /** @return the rows of a query, the count of an update, or the error */
  private String execute(String argSql) {
    if (_connection == null) {
      return _oracle ? "SP2-0640: Not connected" : "Msg 0, Level 11, State 0, not connected";
    }
    StringBuilder out = new StringBuilder();
    try (Statement statement = _connection.createStatement()) {
      if (statement.execute(argSql)) {
        try (ResultSet rs = statement.getResultSet()) {
          int columns = rs.getMetaData().getColumnCount();
          for (int i = 1; i <= columns; i++) {
            out.append(i > 1 ? "\t" : "").append(rs.getMetaData().getColumnLabel(i));
          }
          int rows = 0;
          while (rs.next()) {
            rows++;
            out.append('\n');
            for (int i = 1; i <= columns; i++) {
              out.append(i > 1 ? "\t" : "").append(rs.getString(i));
            }
          }
          out.append("\n\n").append(rows).append(_oracle ? " rows selected." : " rows affected");
        }
      } else {
        out.append(_oracle ? "" : "(").append(Math.max(0, statement.getUpdateCount()))
            .append(_oracle ? " rows processed." : " rows affected)");
      }
    } catch (SQLException ex) {
      String message = ex.getMessage().split("\n")[0];
      out.append(_oracle ? String.format("ORA-%05d: %s", ex.getErrorCode() % 100000, message)
          : "Msg " + ex.getErrorCode() + ", Level 16, State 1, Server " + _host + ", Line 1\n" + message);
    }
    return out.toString();
  }

  private static void prompt(String argText) {
    System.out.print(argText);
    System.out.flush();
  }
}
