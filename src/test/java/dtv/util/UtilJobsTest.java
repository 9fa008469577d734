/*
 * Exercises the shared utilities through their public calls: XML formatting and stripping, UTC
 * timestamps, temporary file sets, the logging executor, unit prices and id ranges,
 * ThreadLocalFactory overrides, lock boxes and zeroizing, the file monitor and the process
 * wrapper. The file tests share JUnit's temporary directory. Tests that change system properties
 * or start threads clear or stop them in finally blocks.
 */
package dtv.util;

import static org.junit.jupiter.api.Assertions.*;

import dtv.util.crypto.SerialLockBox;
import dtv.util.exec.ProcessWrapper;
import dtv.util.executor.LoggingScheduledThreadPoolExecutor;
import dtv.util.fileio.FileMonitor;

import java.io.*;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.sql.Timestamp;
import java.util.*;
import java.util.concurrent.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilJobsTest {
  /**
   * JUnit gives each test a fresh directory and deletes it afterwards.
   */
  @TempDir
  Path dir;

  @Test
  void xmlIsBeautifiedAndTagContentsMasked() {
    // Carriage returns are removed so the layout holds on any platform. Only the end is compared
    // because the declaration comes first. Empty elements come back self-closed, and children are
    // indented two spaces.
    assertTrue(XmlUtils.getBeautifiedXml("<a><b></b><c>x</c></a>").replace("\r", "").endsWith("?><a>\n  <b/>\n  <c>x</c>\n</a>\n"));
    StringBuilder xml = new StringBuilder("<pan>1234567890</pan><pan>12</pan><pan>99");
    // Keeps the last 4 characters of each closed tag's content: 1234567890 has 10, so 6 become
    // '*'. The value 12 is shorter than 4 and stays, and the unclosed last tag is untouched.
    XmlUtils.maskTagContents(xml, "pan", 4);
    assertEquals("<pan>******7890</pan><pan>12</pan><pan>99", xml.toString());
  }

  @Test
  void stripMethodsRemoveOnlyTheDeclarationAndItsValue() {
    // Only the declaration goes; the space before it stays, hence two spaces before id.
    assertEquals("<a  id=\"5\">", XmlUtils.stripNamespaceDeclarations("<a xmlns:p=\"urn:p\" id=\"5\">"));
    assertEquals("<tag >", XmlUtils.stripNamespaceDeclarations("<tag xmlns=\"ns\">"));
    // Unlike namespace stripping, the schema attribute is removed together with its leading space.
    assertEquals("<tag a=\"1\" b=\"2\">", XmlUtils.stripSchemaDeclaration("<tag a=\"1\" xsi:schemaLocation=\"L\" b=\"2\">"));
    // The xsi namespace declaration itself is kept, and only noNamespaceSchemaLocation is removed.
    assertEquals("<?xml version=\"1.0\"?><r xmlns:xsi=\"u\"><x/></r>", XmlUtils.stripSchemaDeclaration(
        "<?xml version=\"1.0\"?><r xmlns:xsi=\"u\" xsi:noNamespaceSchemaLocation=\"r.xsd\"><x/></r>"));
    assertEquals("<tag>", XmlUtils.stripSchemaDeclaration("<tag xsi:schemaLocation=\"Location\">"));
  }

  @Test
  void timeStampIsFormattedInUtc() {
    // 12:30:05.250 UTC comes out without milliseconds and in UTC clock time, whatever the JVM's
    // default zone.
    assertEquals("2016-05-01T12:30:05",
        new TimeStampForUTC(Timestamp.from(java.time.Instant.parse("2016-05-01T12:30:05.250Z"))).getDateStringValue());
  }

  @Test
  void temporaryFileMovesToFinalNameOrIsDeletedOnClose() throws Exception {
    File target = dir.resolve("report.xml").toFile();
    // The target already holds text, so the move must replace it.
    Files.writeString(target.toPath(), "old");
    try (TemporaryFileSet set = new TemporaryFileSet(target)) {
      Files.writeString(set.getTempFile().toPath(), "new");
      set.moveToFinalName();
      assertFalse(set.getTempFile().exists());
      // Once moved, a second move is refused.
      assertThrows(IllegalStateException.class, set::moveToFinalName);
    }
    assertEquals("new", Files.readString(target.toPath()));
    TemporaryFileSet abandoned = new TemporaryFileSet(target);
    Files.writeString(abandoned.getTempFile().toPath(), "partial");
    // Closing without a move deletes the temporary file and leaves the target unchanged.
    abandoned.close();
    assertFalse(abandoned.getTempFile().exists());
    assertEquals("new", Files.readString(target.toPath()));
  }

  @Test
  void executorLogsFailingTasksAndKeepsRunning() throws Exception {
    LoggingScheduledThreadPoolExecutor executor = new LoggingScheduledThreadPoolExecutor(1, "worker");
    try {
      // The Runnable throws, yet the future still completes with the given result, so its failure
      // never reaches the caller.
      assertEquals("done", executor.submit(() -> { throw new IllegalStateException("boom"); }, "done").get());
      // Throwing a checked exception makes this lambda a Callable, and its failure does surface
      // from get.
      assertThrows(ExecutionException.class, () -> executor.submit(() -> { throw new IOException("boom"); }).get());
      // The task returns its own thread so the pool's thread settings can be checked: a daemon
      // whose name starts with the prefix.
      Thread thread = executor.schedule(Thread::currentThread, 10, TimeUnit.MILLISECONDS).get();
      assertTrue(thread.isDaemon());
      assertTrue(thread.getName().startsWith("worker-"), thread.getName());
    } finally {
      // Shutting down in finally keeps a failed assertion from leaving the worker alive.
      executor.shutdown();
    }
  }

  @Test
  void unitPriceAddsOnlyEqualUnitsAndRangeChecksItsBounds() {
    // Equal units add and keep the unit: 2 EA plus 3 EA gives 5 EA as a UnitPrice.
    BigDecimal sum = new UnitPrice(2, "EA").add(new UnitPrice(3, "EA"));
    assertEquals("EA", ((UnitPrice) sum).getUnitOfMeasureCode());
    // compareTo is used because BigDecimal's equals also compares scale.
    assertEquals(0, sum.compareTo(BigDecimal.valueOf(5)));
    assertThrows(IllegalArgumentException.class, () -> new UnitPrice(2, "EA").add(new UnitPrice(3, "KG")));
    // 1.0 and 1.00 differ in scale, yet the set holds one element, so UnitPrice equality ignores
    // scale.
    assertEquals(1, new HashSet<>(List.of(new UnitPrice(new BigDecimal("1.0"), "EA"), new UnitPrice(new BigDecimal("1.00"), "EA"))).size());

    // A one-id range, with start equal to end, is valid.
    assertEquals(5, new WorkstationIdRange(5, 5).getWorkstationIdEnd());
    assertThrows(IllegalStateException.class, () -> new WorkstationIdRange(6, 5));
    assertThrows(IllegalStateException.class, () -> new WorkstationIdRange(null, 5));
  }

  @Test
  @SuppressWarnings("rawtypes")
  void threadLocalFactoryTakesAValidOverrideFromASystemProperty() {
    try {
      // The property named after the class selects the implementation, and LinkedList is an
      // AbstractList.
      System.setProperty(AbstractList.class.getName(), LinkedList.class.getName());
      assertInstanceOf(LinkedList.class, new ThreadLocalFactory<AbstractList>(AbstractList.class, ArrayList::new).get());
      System.setProperty(AbstractList.class.getName(), String.class.getName());
      // String is not an AbstractList, so the override is ignored and the supplied ArrayList
      // factory is used.
      assertInstanceOf(ArrayList.class, new ThreadLocalFactory<AbstractList>(AbstractList.class, ArrayList::new).get());
    } finally {
      System.clearProperty(AbstractList.class.getName());
    }
  }

  @Test
  void lockBoxSurvivesSerializationAndZeroizerWipes() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      // The box is written and read back to show that its bytes and cipher name survive
      // serialization.
      out.writeObject(new SerialLockBox(new byte[] {1, 2, 3}, "config"));
    }
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      SerialLockBox box = (SerialLockBox) in.readObject();
      assertArrayEquals(new byte[] {1, 2, 3}, box.getBytes());
      assertEquals("config", box.getCipherName());
    }

    char[] secret = "tiger".toCharArray();
    Zeroizer.zeroize(secret);
    // Every character is now '\0', the default value in new char[5].
    assertArrayEquals(new char[5], secret);
    ByteBuffer buffer = ByteBuffer.wrap(new byte[] {7, 7});
    // Zeroizing a buffer clears its backing array.
    Zeroizer.zeroize(buffer);
    assertArrayEquals(new byte[2], buffer.array());
  }

  @Test
  void fileMonitorSeesAChangedFile() throws Exception {
    File watched = dir.resolve("settings.xml").toFile();
    BlockingQueue<File> changes = new LinkedBlockingQueue<>();
    FileMonitor monitor = new FileMonitor(watched, (file, kind) -> changes.add(file), false,
        StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
    try {
      // The other file is written first, so receiving the watched file first shows that unrelated
      // names are not reported.
      Files.writeString(dir.resolve("other.xml"), "x");
      Files.writeString(watched.toPath(), "x");
      // Watch events arrive asynchronously, hence the wait of up to 20 seconds.
      assertEquals(watched, changes.poll(20, TimeUnit.SECONDS));
    } finally {
      monitor.getThread().interrupt();
    }
  }

  @Test
  void processWrapperHandsBackTheCommandsOutput() throws Exception {
    StringBuffer output = new StringBuffer(); // appended from the stdout and the stderr thread
    ProcessWrapper process = new ProcessWrapper(new ProcessWrapper.OutputHandler() {
      @Override
      public void handleOutput(String argOutput, ProcessWrapper.OutputType argType) {
        // Each chunk is tagged with its stream, as in STDOUT:hello.
        output.append(argType).append(':').append(argOutput);
      }
    }, true, "sh", "-c", "echo hello; echo oops >&2; exit 3");
    // waitFor returns the command's exit code.
    assertEquals(3, process.waitFor());
    assertTrue(output.toString().contains("STDOUT:hello"), output.toString());
    assertTrue(output.toString().contains("STDERR:oops"), output.toString());

    new ProcessWrapper(false, "cat").destroy(); // never waited for: its input thread still ends
    // Polls up to 100 times, 100 ms apart, so input threads have about 10 seconds to end.
    for (int i = 0; i < 100 && inputThreads().count() > 0; i++) {
      Thread.sleep(100);
    }
    assertEquals(0, inputThreads().count());
    new ProcessWrapper(false, "true"); // abandoned: its input thread must not keep the JVM alive
    // allMatch is true on an empty stream, so this also passes if the thread has already ended.
    assertTrue(inputThreads().allMatch(Thread::isDaemon));
  }

  private static java.util.stream.Stream<Thread> inputThreads() {
    // Finds the input threads by name among all live threads.
    return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ProcessWrapperInputHandler"));
  }
}
