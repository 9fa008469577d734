/*
 * Watches the directory that contains one file and calls a callback whenever an event of the
 * requested kinds names that file. The constructor registers the folder with a new WatchService
 * and starts a thread running watch, which blocks for signalled keys, filters their events and
 * hands on the matches. Interrupting the thread returned by getThread stops the loop, and the
 * watcher is closed whenever the loop exits.
 */
package dtv.util.fileio;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.function.BiConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class to monitor changes in a file, and invoke a consumer accordingly.
 */
public class FileMonitor {

   private static final Logger LOG = LogManager.getLogger(FileMonitor.class);

   protected final File file_;

   protected Path folderPath_;

   protected final Thread watchThread_;

   protected final WatchService watcher_;

   /**
    * Volatile because the watch thread writes it and other threads read it; it can still be false
    * just after construction, until the thread has entered watch.
    */
   protected volatile boolean isEnabled_ = false;

   public FileMonitor(File argFile, BiConsumer<File, WatchEvent.Kind<?>> argCallback, boolean argIgnoreRepeatedEvents, WatchEvent.Kind<?>... argChangeTypes) {
      try {
         file_ = argFile;

         //start default watcher from file system
         watcher_ = FileSystems.getDefault().newWatchService();

         //folder path
         folderPath_ = FileSystems.getDefault().getPath(argFile.getParent());

         //register folder with watcher
         WatchKey key = folderPath_.register(watcher_, argChangeTypes);
         if (!key.isValid()) {
            throw new IllegalArgumentException("Path '" + argFile.getParent() + "' is invalid!");
         }

         //start watching by separate thread
         watchThread_ = new Thread(() -> this.watch(watcher_, argCallback, argIgnoreRepeatedEvents), "Monitor for '" + argFile + "'");
         // Started last, so every field the loop reads is already assigned.
         watchThread_.start();
      } catch (IOException ex) {
         // IOException from creating the watcher or registering the folder surfaces as an
         // unchecked exception.
         throw new IllegalStateException(ex);
      }
   }

   public Thread getThread() {
      return watchThread_;
   }

   public boolean isEnabled() {
      return isEnabled_;
   }

   protected void watch(WatchService argWatcher, BiConsumer<File, WatchEvent.Kind<?>> argCallback, boolean argIgnoreRepeatedEvents) {
      isEnabled_ = true;

      try {
         boolean valid;
         do {
            //check if we need to stop watching
            if (Thread.interrupted()) {
               return;
            }

            //Wait for key to be signalled 
            WatchKey key = argWatcher.take();
            
            //look into events
            for (WatchEvent<?> event : key.pollEvents()) {
               WatchEvent.Kind<?> kind = event.kind();

               if (kind.equals(StandardWatchEventKinds.OVERFLOW)) {
                  LOG.trace(() -> "Ignoring event '" + event + "' of type OVERFLOW.");
                  continue;
               }

               // A count above one means repeated events were merged, for example two quick
               // modifications reported as one event with count 2.
               if (argIgnoreRepeatedEvents && event.count() > 1) {
                  LOG.trace(() -> "Ignoring event '" + event + "' because count is " + event.count() + " and ignoreRepeatedEvents");
                  continue;
               }

               //The filename is the context of the event.
               if (event.context() instanceof Path) {
                  Path filename = (Path) event.context();
                  // The folder reports events for every file in it, so only a case-insensitive
                  // name match passes; "Config.xml" matches a monitored "config.xml".
                  if (file_.getName().equalsIgnoreCase(filename.toString())) {
                     try {
                        argCallback.accept(folderPath_.resolve(filename).toFile(), event.kind());
                     } catch (Exception ex) {
                        // Logged rather than rethrown so one failing callback does not end
                        // monitoring.
                        LOG.catching(ex);
                     }
                  } else {
                     LOG.trace(() -> "Ignoring event '" + event.kind().name() + "' for file '" + filename + "'");
                  }
               }
            }

            // Without reset the key is never signalled again; false means the directory key is no
            // longer valid and ends the loop.
            valid = key.reset();
         } while (valid);
         LOG.info(() -> "FileMonitor directory handle turned invalid - exiting.");
      } catch (InterruptedException x) {
         // Restores the interrupt flag that take cleared.
         Thread.currentThread().interrupt();
         LOG.info(() -> "FileMonitor has been interrupted - exiting.");

      } catch (Exception e) {
         LOG.catching(e);
      } finally {
         isEnabled_ = false;
         try {
            argWatcher.close();
         } catch (IOException ex) {
            LOG.catching(ex);
         }
      }
   }

}
