/*
 * Lets a caller write into a hidden, randomly named file next to a target file and then move it
 * onto the target name, replacing any file already there. The caller writes through getTempFile,
 * calls moveToFinalName once, and closes the set. After a successful move the temporary file no
 * longer exists, so close has nothing to delete. Only a failed or abandoned write leaves a
 * temporary file for close to remove.
 */
package dtv.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class for manipulating a temporary file and renaming it to a final file name.
 * To help ensure that the temporary file is cleaned up properly, consider using this within a try-with-resources.
 */
public class TemporaryFileSet
    implements Closeable {

  private static final Logger LOG = LogManager.getLogger(TemporaryFileSet.class);

  private final File _finalFile;
  private final File _tempFile;
  /**
   * Set only after a move succeeds; while it is set, moveToFinalName refuses to move again.
   */
  private AtomicBoolean _moved;

  public TemporaryFileSet(File argFinalFile) {
    _moved = new AtomicBoolean();

    _finalFile = argFinalFile;
    // The name is a dot, the final name and 8 random alphanumerics, in the same directory as the
    // final file. For example, report.xml gives .report.xmlAb3dE9fQ. A final file without a parent
    // directory resolves against the working directory.
    _tempFile = new File(_finalFile.getParent(), "." + _finalFile.getName() + RandomStringUtils.randomAlphanumeric(8));
  }

  public TemporaryFileSet(String argFinalName) {
    this(new File(argFinalName));
  }

  @Override
  public void close() {
    try {
      if (this._tempFile.exists()) {
        org.apache.commons.io.FileUtils.forceDelete(this._tempFile);
      }
    } catch (IOException e) {
      LOG.error("Exception occurred trying to delete temporary file", e);
      // If deleting right away fails, deletion is passed to this package's FileUtils with a one
      // second delay instead of throwing from close.
      FileUtils.deleteFileWithDelay(_tempFile, TimeUnit.SECONDS, 1L);
    }
  }

  public File getFinalFile() {
    return _finalFile;
  }

  public File getTempFile() {
    return _tempFile;
  }

  public synchronized void moveToFinalName() throws IOException {
    if (_moved.get()) {
      throw new IllegalStateException("already moved");
    }

    LOG.debug("Moving " + _tempFile.getAbsolutePath() + " to " + _finalFile.getAbsolutePath());
    try {
      moveImpl();
    } catch (AccessDeniedException ex) {
      // Retry the move once after a short wait
      LOG.warn("Access denied finalizing the write...will wait 1s and try again.", ex);
      // An interrupt during the wait is swallowed and the retry still runs. A second
      // AccessDeniedException propagates and leaves _moved false.
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        //Ignore;
      }
      moveImpl();
    }
    // Reached only after one of the move attempts has succeeded.
    _moved.set(true);
  }

  private void moveImpl()
      throws IOException {
    try {
      Files.move(_tempFile.toPath(),
                _finalFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
    } catch (AtomicMoveNotSupportedException ex) {
      LOG.catching(Level.DEBUG, ex);
      // Runs when the file system cannot move atomically. It still replaces the target, but not as
      // one indivisible step.
      Files.move(_tempFile.toPath(),
          _finalFile.toPath(),
          StandardCopyOption.REPLACE_EXISTING);
    }
  }
}
