/*
 * Tests the Oracle and SQL Server executors and the SqlFileExecutor program against the sqlplus
 * and sqlcmd clients on the PATH. createAndSelect takes one executor through create and insert
 * with a NAME_VALUE replacement, a select, a failing query and a wrong password, on a database
 * newly named by System.nanoTime. program starts a separate JVM running SqlFileExecutor with the
 * given -D options and arguments, and tests read its exit code. The parser test feeds client
 * output in pieces.
 */
package dtv.util.exec.sql;

import static org.junit.jupiter.api.Assertions.*;

import dtv.util.crypto.DtvEncrypter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against the stand-ins in stubs/, which the build puts first on the PATH. */
class SqlExecutorTest {
  @TempDir
  Path dir;

  private File sql(String name, String text) throws Exception {
    return Files.writeString(dir.resolve(name), text).toFile();
  }

  private void createAndSelect(ISqlExecutor executor, String db) throws Exception {
    // The map replaces NAME_VALUE in the script, so the row holds apple for the select below.
    executor.executeSql(sql("c.sql", "create table item (id int, name varchar(20));\n"
        + "insert into item values (1, 'NAME_VALUE');\n"), "localhost", db, "scott", "tiger",
        Map.of("NAME_VALUE", "apple"));
    executor.executeSql(sql("s.sql", "select name from item where name = 'apple';\n"), "localhost", db,
        "scott", "tiger", Collections.emptyMap());
    NativeSqlExecutionException ex = assertThrows(NativeSqlExecutionException.class,
        () -> executor.executeSql(sql("b.sql", "select * from missing_table;\n"), "localhost", db, "scott",
            "tiger", Collections.emptyMap()));
    // The failure must surface the client's error code, 42102, in the exception message.
    assertTrue(ex.getMessage().contains("42102"), ex.getMessage());
    // a wrong password for the existing database is refused
    assertThrows(NativeSqlExecutionException.class, () -> executor.executeSql(sql("e.sql", ""), "localhost",
        db, "scott", "wrong", Collections.emptyMap()));
  }

  @Test
  void oracleRunsFilesAndReportsErrors() throws Exception {
    // A new database name per run keeps create table from clashing with earlier runs in the stored
    // database files.
    createAndSelect(new OracleSqlExecutor(), "ORA" + System.nanoTime());
  }

  @Test
  void sqlServerRunsFilesAndReportsErrors() throws Exception {
    createAndSelect(new MSSQLServerSqlExecutor(), "MS" + System.nanoTime());
  }

  @Test
  void parserFindsErrorLinesSplitAcrossChunks() {
    OracleSqlExecutor.BatchingOutputParser parser =
        new OracleSqlExecutor.BatchingOutputParser(java.util.regex.Pattern.compile("ORA-\\d{3,5}:"));
    // This chunk ends mid-token; with false the unfinished trailing OR is not matched, and once
    // the rest arrives, true returns the joined line without the earlier CR LF line.
    parser.addContent("ok\r\nOR");
    assertEquals(List.of(), parser.getMatchingLines(false));
    parser.addContent("A-00942: missing");
    assertEquals(List.of("ORA-00942: missing"), parser.getMatchingLines(true));
  }

  private Process program(List<String> props, String... args) throws Exception {
    // Reuses this JVM's java binary and classpath so the child can load SqlFileExecutor.
    List<String> cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().get(), "-cp",
        System.getProperty("java.class.path")));
    cmd.addAll(props);
    cmd.add(SqlFileExecutor.class.getName());
    cmd.addAll(Arrays.asList(args));
    // Combined output goes to a file, so the child never blocks writing to a pipe nobody reads.
    ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true)
        .redirectOutput(dir.resolve("out.log").toFile());
    // os.auth connects to the local instance that ORACLE_SID names
    builder.environment().put("ORACLE_SID", "OS" + System.nanoTime());
    // A nanoTime SID gives each os.auth run its own database.
    return builder.start();
  }

  @Test
  void programUsesPropertiesFiltersAndEncryptedPassword() throws Exception {
    Path keys = Files.createDirectories(dir.resolve("keys"));
    Files.writeString(keys.resolve("config.cip"),
        "version=3\neffective=20200101\nalgorithm=AES\nkey=MDEyMzQ1Njc4OWFiY2RlZg==\n");
    // The program gets this encrypted form, and -Ddtv.keystore.location points it at the same
    // keys, so it must decrypt tiger to log in.
    String password = DtvEncrypter.getInstance(null, keys.toString(), "config").encrypt("tiger");
    Files.writeString(dir.resolve("p.properties"), "user=scott\n");
    // The filter refers to ${user} from p.properties, so TABLE_NAME becomes scott_t, which the
    // next run selects directly; the ${user} argument resolves to scott too.
    Files.writeString(dir.resolve("f.properties"), "TABLE_NAME=${user}_t\n");
    String db = "P" + System.nanoTime();
    List<String> props = List.of("-Ddtv.keystore.location=" + keys, "-Dproperty.file.path=" + dir.resolve("p.properties"),
        "-Dfilter.file.path=" + dir.resolve("f.properties"));
    assertEquals(0, program(props, "oracle", "localhost", db, "${user}", password,
        sql("c.sql", "create table TABLE_NAME (id int);\n").toString()).waitFor());
    assertEquals(0, program(props, "oracle", "localhost", db, "scott", "tiger",
        sql("s.sql", "select count(*) from scott_t;\n").toString()).waitFor());
    // No table matches TABLE_NAME_x after filtering, so the script fails and the program exits
    // with 1.
    assertEquals(1, program(props, "oracle", "localhost", db, "scott", "tiger",
        sql("b.sql", "select * from TABLE_NAME_x;\n").toString()).waitFor());
    // as sysdba connects like the plain form; os.auth as this system's user, host and credentials unsent
    String select = dir.resolve("s.sql").toString();
    assertEquals(0, program(List.of("-Das.sysdba=true"), "oracle", "localhost", db, "scott", "tiger", select).waitFor());
    assertEquals(1, program(List.of("-Das.sysdba=true"), "oracle", "localhost", db, "scott", "wrong", select).waitFor());
    assertEquals(0, program(List.of("-Dos.auth=true"), "oracle", "nohost", db, "scott", "wrong",
        sql("o.sql", "create table os_t (id int);\n").toString()).waitFor());
  }

  @Test
  void programExitCodesForBadArguments() throws Exception {
    // Too few arguments exit with 1; an unknown database type and a missing script both exit with
    // 255.
    assertEquals(1, program(List.of(), "oracle").waitFor());
    assertEquals(255, program(List.of(), "db2", "h", "d", "u", "p", "x.sql").waitFor());
    assertEquals(255, program(List.of(), "mssql", "h", "d", "u", "p", dir.resolve("none.sql").toString())
        .waitFor());
  }
}
