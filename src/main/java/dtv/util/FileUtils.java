package dtv.util;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * File helpers.
 */
public final class FileUtils {
  private FileUtils() {
  }

  /** @return the whole text of the file, read as UTF-8 */
  public static String loadFile(File argFile) throws IOException {
    return org.apache.commons.io.FileUtils.readFileToString(argFile, StandardCharsets.UTF_8);
  }

  /** @return a UTF-8 reader of the file */
  public static Reader getFileReader(File argFile) throws IOException {
    return Files.newBufferedReader(argFile.toPath(), StandardCharsets.UTF_8);
  }

  /** Deletes the file in the background once the delay has passed. */
  public static void deleteFileWithDelay(File argFile, TimeUnit argUnit, long argDelay) {
    CompletableFuture.runAsync(() -> org.apache.commons.io.FileUtils.deleteQuietly(argFile),
        CompletableFuture.delayedExecutor(argDelay, argUnit));
  }
}
