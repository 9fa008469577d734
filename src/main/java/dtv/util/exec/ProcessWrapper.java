package dtv.util.exec;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * Wraps the underlying "standard out" and the "standard error" stream for a {@link Process}.
 * </p>
 *
 */
public class ProcessWrapper {
  private static final String NEW_LINE = "\n";
  private static final String NEW_LINE_PATTERNS = "[\n\r]";

  private static final Logger LOG = LogManager.getLogger(ProcessWrapper.class);

  /* Starts the process with the Oracle client character set forced to UTF-8. */
  private static Process getProcess(String... argCommandArgs) throws IOException {
    ProcessBuilder pb = new ProcessBuilder(argCommandArgs);
    // Forces the Oracle client character set to UTF-8 so the process output matches the UTF-8
    // decoding used by the redirectors.
    pb.environment().put("NLS_LANG", ".AL32UTF8");
    return pb.start();
  }

  private final List<OutputHandler> _outputHandlers = new ArrayList<OutputHandler>();
  private final Process _process;
  private final OutputRedirector _stdoutRedirector;
  private final OutputRedirector _stderrRedirector;

  private final InputHandler _stdInputHandler;

  /**
   * Constructs a ProcessWrapper whose only OutputHandler is the optional one that redirects to
   * log4j.
   *
   * @param addLoggerHandler whether to add the logging output handler.
   *
   * @param argCommandArgs The command to run as a process. This is passed to ProcessBuilder for
   *        creation.
   * @throws IOException If an I/O error occurs.
   */
  public ProcessWrapper(boolean addLoggerHandler, String... argCommandArgs) throws IOException {
    this(Collections.<OutputHandler> emptyList(), addLoggerHandler, argCommandArgs);
  }

  /**
   * Constructs a ProcessWrapper given a list of OutputHandlers.
   *
   * @param argCommandArgs The command to run as a process. This is passed to ProcessBuilder
   *        for construction.
   * @throws IOException If the command cannot be started.
   *
   * @param argOutputHandlers The handlers with which to pass the gathered output.
   * @param addLoggerHandler whether to add the logging output handler.
   */
  public ProcessWrapper(Collection<OutputHandler> argOutputHandlers, boolean addLoggerHandler,
      String... argCommandArgs) throws IOException {
    this(argOutputHandlers, addLoggerHandler, getProcess(argCommandArgs));
  }

  /**
   * Constructs a ProcessWrapper given a single OutputHandler.
   *
   * @param argOutputHandler The handler with which to pass the gathered output.
   * @param addLoggerHandler whether to add the logging output handler.
   * @param argCommandArgs The command to run as a process. This is passed to ProcessBuilder for
   *        creation.
   * @throws IOException If an I/O error occurs.
   */
  public ProcessWrapper(OutputHandler argOutputHandler, boolean addLoggerHandler,
      String... argCommandArgs) throws IOException {
    this(Arrays.asList(argOutputHandler), addLoggerHandler, argCommandArgs);

  }

  /**
   * Constructs a ProcessWrapper, given the OutputHandlers and the Process to manage.
   *
   * @param argProcess The process this class will manage and gather output for.
   * @param argOutputHandlers The handlers with which to pass the gathered output.
   * @param addLoggerHandler whether to add the logging handler.
   */
  protected ProcessWrapper(Collection<OutputHandler> argOutputHandlers, boolean addLoggerHandler,
      Process argProcess) {

    _process = argProcess;

    // Handlers are registered before the redirector threads start, so none of the earliest output
    // is missed by them.
    if (addLoggerHandler) {
      addOutputHandler(new LogOutputHandler(LOG));
    }

    for (OutputHandler handler : argOutputHandlers) {
      addOutputHandler(handler);
    }

    // The stdin writer starts first so input queued right after construction has a consumer.
    _stdInputHandler = new InputHandler(_process.getOutputStream(), LOG);
    _stdInputHandler.start();

    _stdoutRedirector =
        new OutputRedirector(_process.getInputStream(), _outputHandlers, OutputType.STDOUT, LOG);
    _stdoutRedirector.start();

    _stderrRedirector =
        new OutputRedirector(_process.getErrorStream(), _outputHandlers, OutputType.STDERR, LOG);
    _stderrRedirector.start();
  }

  /**
   * Adds in an OutputHandler to this ProcessWrapper. Output will automatically be redirected from
   * the underlying {@link Process} to the handler when this method is invoked. Note that if output
   * is sent prior to the call to this method there will be little impact, as no output is
   * buffered. This method is threadsafe.
   *
   * @param argOutputHandler The OutputHandler to add.
   */
  public void addOutputHandler(OutputHandler argOutputHandler) {

    if (argOutputHandler == null) {
      throw new IllegalArgumentException("OutputHandler cannot be null!");
    }

    // The same list is read by both redirector threads under this lock, so every change must hold
    // it.
    synchronized (_outputHandlers) {
      argOutputHandler.setWrapper(this);
      _outputHandlers.add(argOutputHandler);
    }
  }

  /**
   * Kills the underlying process and tells the input thread to finish.
   */
  public void destroy() {
    _process.destroy();
    _stdInputHandler.endProcessing();
  }

  /**
   * Removes an OutputHandler from this wrapper's list of output handlers. Returns true if this list
   * contained the OutputHandler. This method is threadsafe.
   *
   * @param argOutputHandler The OutputHandler to remove.
   * @return True if the handler was successfully removed, false if the handler wasn't found.
   */
  public boolean removeOutputHandler(OutputHandler argOutputHandler) {
    synchronized (_outputHandlers) {
      return _outputHandlers.remove(argOutputHandler);
    }
  }

  /**
   * <p>
   * Send input to the process by writing into the process's input stream.
   * </p>
   * <p>
   * This method is non-blocking: it simply puts the input into a queue and returns immediately. The
   * <code>InputHandler</code> in <code>ProcessWrapper</code> will read the queue and send the input
   * to the process as it becomes available.
   * </p>
   *
   * @param argInput a String. The line break should not be part of the string.
   */
  public void sendInput(String argInput) {
    _stdInputHandler.queueInput(argInput);
  }

  /**
   * Waits for the Process to complete, and for all of its output to be redirected.
   *
   * @return The return code of the process.
   * @throws InterruptedException if the current thread is interrupted by another thread while it is
   *         waiting, then the wait is ended and an InterruptedException is thrown.
   */
  public int waitFor() throws InterruptedException {
    try {

      // Only after the process exits is the input thread told to finish; it then closes stdin and
      // stops.
      int returnVal = _process.waitFor();

      _stdInputHandler.endProcessing();
      _stdInputHandler.join();

      // Joining both redirectors makes sure all output has reached the handlers before the exit
      // code is returned.
      _stdoutRedirector.join();
      _stderrRedirector.join();

      return returnVal;

    } catch (InterruptedException ex) {
      LOG.warn("Thread was interrupted while waiting.");
      _stdoutRedirector.interrupt();
      _stderrRedirector.interrupt();
      _stdInputHandler.interrupt();
      throw ex;
    }
  }

  /**
   * Implemented by clients who want to handle the output from a {@link Process}.
   *
   *
   */
  public abstract static class OutputHandler {

    private ProcessWrapper _ownerWrapper;

    /**
     * Handles the data points as they are gathered from the process.
     *
     * @param argOutput The data that came in from the process stream.
     * @param argType The origin of the output.
     */
    public abstract void handleOutput(String argOutput, OutputType argType);

    /**
     * Gets the wrapper which contains the process managed by this handler.
     *
     * @return The wrapper that manages the process and stream.
     */
    protected ProcessWrapper getWrapper() {
      return _ownerWrapper;
    }

    /**
     * Sets the wrapper for this OutputHandler.
     *
     * @param argWrapper Sets the wrapper with which this OutputHandler is associated. Intended to
     *        have one wrapper per OutputHandler and is a package-level method on an internal API. We
     *        assume it is called correctly.
     */
    void setWrapper(ProcessWrapper argWrapper) {
      _ownerWrapper = argWrapper;
    }

  }

  /**
   * The type of output.
   *
   *
   */
  public enum OutputType {
    STDOUT, STDERR
  }

  /**
   * The thread responsible for writing queued input into the process's {@link OutputStream}.
   *
   *
   */
  private static class InputHandler extends Thread {

    /**
     * A distinct String instance used as an end marker compared by identity, so an empty input
     * string sent by a caller is still written and does not stop the thread.
     */
    private static final String DONE = new String();

    private final BlockingQueue<String> _input = new LinkedBlockingQueue<String>();

    private final OutputStream _outputStream;

    private final Logger _logger;

    InputHandler(OutputStream argOutputStream, Logger argLogger) {
      super("ProcessWrapperInputHandler");
      // A process abandoned without waitFor leaves this thread waiting; as a daemon it does not
      // keep the JVM alive.
      setDaemon(true);

      _outputStream = argOutputStream;
      _logger = argLogger;
    }

    /**
     * <p>
     * Send input to the process by writing into the process's input stream.
     * </p>
     * <p>
     * This method is non-blocking: it simply puts the input into a queue and returns immediately.
     * The <code>InputHandler</code> in <code>ProcessWrapper</code> will read the queue and send the
     * input to the process as it becomes available.
     * </p>
     *
     * @param argInput a String. The line break should not be part of the string.
     */
    public void queueInput(String argInput) {
      _input.add(argInput);
    }

    @Override
    public void run() {
      // Closing the stream when the loop ends gives the process end-of-input.
      try (OutputStream stream = _outputStream) {
        try {
          // take blocks until input or the DONE marker arrives.
          for (String input = _input.take(); input != DONE; input = _input.take()) {

            if (Thread.interrupted()) {
              break;
            }

            stream.write(input.getBytes(StandardCharsets.UTF_8));
            // A newline is appended to each input, which is why callers leave it out.
            stream.write(NEW_LINE.getBytes(StandardCharsets.UTF_8));
            stream.flush();
          }
        } catch (InterruptedException ex) {
          _logger.debug("InputHandler exiting.");
        }
      } catch (IOException ex) {
        throw new RuntimeException("An error occurred when sending input to the process.", ex);
      }
    }

    /**
     * <p>
     * This method should be called to notify the InputHandler that no more input will be delivered.
     * </p>
     * <p>
     * The InputHandler will not close the OutputStream as long as this method is not called, and
     * will complete immediately afterwards.
     * </p>
     */
    protected void endProcessing() {
      /*
       * When it takes this object, the InputHandler will close the output stream, and terminate.
       */
      queueInput(DONE);
    }
  }

  /**
   * The thread responsible for consuming output from an {@link InputStream}.
   *
   *
   */
  private static class OutputRedirector extends Thread {

    private final InputStream _stream;
    private final OutputType _outputType;
    private final List<OutputHandler> _outputHandlers;

    private final Logger _logger;

    /**
     * Constructs an OutputRedirector which passes the output of a stream to the given handlers.
     *
     * @param argStream The stream that this redirector should watch.
     * @param argOutputHandlers The list of handlers that will be used to process this output. Note
     *        that this list may be modified via calls to
     *        {@link ProcessWrapper#addOutputHandler(OutputHandler)} and/or
     *        {@link ProcessWrapper#removeOutputHandler(OutputHandler)}.
     * @param argOutputType The type of output for this stream.
     * @param argLogger A Logger to use for logging messages.
     */
    OutputRedirector(InputStream argStream, List<OutputHandler> argOutputHandlers,
        OutputType argOutputType, Logger argLogger) {

      super("ProcessWrapperOutputRedirector");

      _stream = argStream;
      _outputType = argOutputType;
      _outputHandlers = argOutputHandlers;

      _logger = argLogger;
    }

    /**
     * Constantly checks this object's associated stream for messages. Any messages it finds will be
     * passed to each of the associated handlers. Note: {@link Thread#interrupt()} may be used to
     * stop this thread.
     */
    @Override
    public void run() {
      try (Reader reader = new InputStreamReader(_stream, StandardCharsets.UTF_8)) {
        // Reads up to 256 characters at a time, so a chunk handed to handlers can hold part of a
        // line or several lines.
        char[] readBuffer = new char[256];
        int readLength = 0;
        while ((readLength = reader.read(readBuffer)) != -1) {
          // The interrupt flag is checked only after a read returns, so a thread blocked in read
          // stops when more output or end of stream arrives.
          if (Thread.interrupted()) {
            break;
          }
          handleChars(readBuffer, 0, readLength);
        }

      } catch (IOException ex) {
        _logger.error(
            "Something when wrong when reading process output. "
                + " Output redirection for output type" + _outputType
                + " on this process cannot be captured.",
            ex);
      }
    }

    private void handleChars(char[] argOutput, int argStartIndex, int argLength) {

      String logString = new String(argOutput, argStartIndex, argLength);

      synchronized (_outputHandlers) {
        // Handlers are called on a copy of the list, yet still under the lock, so adding or
        // removing handlers waits for the current chunk to be delivered.
        for (OutputHandler handler : _outputHandlers.toArray(
            new OutputHandler[_outputHandlers.size()])) {
          handler.handleOutput(logString, _outputType);
        }
      }
    }
  }

  /**
   * An OutputHandler that redirects all process output to a log4j logger with the logging level
   * {@link Level#INFO}. Additional second-class support is included for messages that come in on
   * the error stream (they will be printed with logging level {@link Level#ERROR}).
   *
   */
  public static class LogOutputHandler extends OutputHandler {

    /**
     * Holds text received but not yet ended by a newline; it is shared by stdout and stderr, so
     * their partial lines can mix.
     */
    private final StringBuilder _logOutputBuilder = new StringBuilder();
    private final Logger _logger;

    /**
     * Constructs a LogOutputHandler.
     *
     * @param argLogger The logger to log all output to.
     */
    public LogOutputHandler(Logger argLogger) {
      _logger = argLogger;
    }

    @Override
    public void handleOutput(String argOutput, OutputType argType) {
      _logOutputBuilder.append(argOutput);

      int lineBreak;

      // Only complete lines are logged; a trailing fragment waits for its newline and is never
      // logged if the stream ends without one.
      while ((lineBreak = _logOutputBuilder.indexOf(NEW_LINE)) != -1) {
        String logLine =
            _logOutputBuilder.substring(0, lineBreak + 1).replaceAll(NEW_LINE_PATTERNS, "");
        _logOutputBuilder.delete(0, lineBreak + 1);

        // Blank lines are skipped.
        if (logLine.length() > 0) {
          // Lines are logged at ERROR if the chunk that completed them came from stderr, otherwise
          // at INFO.
          _logger.log(argType == OutputType.STDERR ? Level.ERROR : Level.INFO, logLine);
        }
      }
    }
  }
}
