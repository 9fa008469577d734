package dtv.util.executor;

import dtv.util.DtvThreadFactory;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wrapper for {@link ScheduledThreadPoolExecutor} that will produce some logging data (debug level)
 * when tasks are being submitted for execution and log any exceptions (thrown by the execution of
 * the tasks) at the error level.
 */
public class LoggingScheduledThreadPoolExecutor implements ScheduledExecutorService {

   /** Logger to use for this class */
   private static final Logger LOG = LogManager.getLogger(LoggingScheduledThreadPoolExecutor.class);

   /** The delegate {@link ScheduledThreadPoolExecutor} for which this class adds logging behavior */
   private final ScheduledThreadPoolExecutor _executorService;

   /**
    * ctor - Delegates to {@link #LoggingScheduledThreadPoolExecutor(int, ThreadFactory)}
    * @param argCorePoolSize - the number of threads to keep in the pool
    * @param argThreadPrefix - the prefix to be used by the threads created using this executor
    */
   public LoggingScheduledThreadPoolExecutor(int argCorePoolSize, String argThreadPrefix) {
      this(argCorePoolSize, DtvThreadFactory.makeForDaemons(argThreadPrefix));
   }

   /**
    * ctor
    * @param argCorePoolSize - the number of threads to keep in the pool
    * @param argThreadPrefix - the prefix to be used by the threads created using this executor
    * @param argHandler - the handler to use when execution is blocked because the thread bounds and
    *        queue capacities are reached, or shut down
    */
   public LoggingScheduledThreadPoolExecutor(int argCorePoolSize, String argThreadPrefix, RejectedExecutionHandler argHandler) {
      this(argCorePoolSize, DtvThreadFactory.makeForDaemons(argThreadPrefix), argHandler);
   }

   /**
    * ctor
    * @param argCorePoolSize - the number of threads to keep in the pool
    * @param argThreadFactory - the thread factory to use when creating threads
    */
   public LoggingScheduledThreadPoolExecutor(int argCorePoolSize, ThreadFactory argThreadFactory) {
      _executorService = new ScheduledThreadPoolExecutor(argCorePoolSize, argThreadFactory);
   }

   /**
    * ctor
    * @param argCorePoolSize - the number of threads to keep in the pool
    * @param argThreadFactory - the thread factory to use when creating threads
    * @param argHandler - the handler to use when execution is blocked because the thread bounds and
    *        queue capacities are reached, or shut down
    */
   public LoggingScheduledThreadPoolExecutor(int argCorePoolSize, ThreadFactory argThreadFactory, RejectedExecutionHandler argHandler) {
      _executorService = new ScheduledThreadPoolExecutor(argCorePoolSize, argThreadFactory, argHandler);
   }

   @Override
   public boolean awaitTermination(long argTimeout, TimeUnit argUnit) throws InterruptedException {
      return _executorService.awaitTermination(argTimeout, argUnit);
   }

   @Override
   public void execute(Runnable argCommand) {
      // The command runs without RunnableWrapper, so only this submission line is logged; there is
      // no begin, complete or error logging for it.
      LOG.debug("Executing [{}]", argCommand);
      _executorService.execute(argCommand);
   }

   @Override
   public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> argTasks) throws InterruptedException {
      LOG.debug("Invoking all of {}", argTasks);
      // Each task is wrapped, so every one logs begin, completion and failure. The returned
      // futures follow the iteration order of argTasks.
      return _executorService.invokeAll(wrap(argTasks));
   }

   @Override
   public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> argTasks, long argTimeout, TimeUnit argUnit) throws InterruptedException {
      LOG.debug("Invoking all of {}", argTasks);
      return _executorService.invokeAll(wrap(argTasks), argTimeout, argUnit);
   }

   @Override
   public <T> T invokeAny(Collection<? extends Callable<T>> argTasks) throws InterruptedException, ExecutionException {
      LOG.debug("Invoking any of {}", argTasks);
      // The first task to complete normally supplies the result. Any other task that fails is
      // still logged at error level by its CallableWrapper.
      return _executorService.invokeAny(wrap(argTasks));
   }

   @Override
   public <T> T invokeAny(Collection<? extends Callable<T>> argTasks, long argTimeout, TimeUnit argUnit) throws InterruptedException, ExecutionException, TimeoutException {
      LOG.debug("Invoking any of {}", argTasks);
      return _executorService.invokeAny(wrap(argTasks), argTimeout, argUnit);
   }

   @Override
   public boolean isShutdown() {
      return _executorService.isShutdown();
   }

   @Override
   public boolean isTerminated() {
      return _executorService.isTerminated();
   }

   /**
    * Not part of ScheduledExecutorService; exposed from the delegate. Returns how many core
    * threads were started here.
    */
   public int prestartAllCoreThreads() {
      return _executorService.prestartAllCoreThreads();
   }

   @Override
   public <V> ScheduledFuture<V> schedule(Callable<V> argCallable, long argDelay, TimeUnit argUnit) {
      LOG.debug("Submitting [{}] for execution in {} {}", argCallable, argDelay, argUnit);
      return _executorService.schedule(wrap(argCallable), argDelay, argUnit);
   }

   @Override
   public ScheduledFuture<?> schedule(Runnable argCommand, long argDelay, TimeUnit argUnit) {
      LOG.debug("Submitting [{}] for execution in {} {}", argCommand, argDelay, argUnit);
      // RunnableWrapper swallows any failure, so the returned future completes normally and get()
      // returns null even when the task threw.
      return _executorService.schedule(wrap(argCommand), argDelay, argUnit);
   }

   @Override
   public ScheduledFuture<?> scheduleAtFixedRate(Runnable argCommand, long argInitialDelay, long argPeriod, TimeUnit argUnit) {
      LOG.debug("Submitting [{}] for execution in {} {} and with a fixed rate of {} {}", argCommand, argInitialDelay, argUnit, argPeriod, argUnit);
      // Because RunnableWrapper never lets an exception escape, a failing run does not stop the
      // following periodic runs; it is only logged.
      return _executorService.scheduleAtFixedRate(wrap(argCommand), argInitialDelay, argPeriod, argUnit);
   }

   @Override
   public ScheduledFuture<?> scheduleWithFixedDelay(Runnable argCommand, long argInitialDelay, long argDelay, TimeUnit argUnit) {
      LOG.debug("Submitting [{}] for execution in {} {} and with a fixed delay of {} {}", argCommand, argInitialDelay, argUnit, argDelay, argUnit);
      // As with fixed rate, a failure in one run is logged and the next run is still scheduled
      // after argDelay.
      return _executorService.scheduleWithFixedDelay(wrap(argCommand), argInitialDelay, argDelay, argUnit);
   }

   @Override
   public void shutdown() {
      _executorService.shutdown();
   }

   @Override
   public List<Runnable> shutdownNow() {
      // The returned list holds the delegate's queued entries, which wrap RunnableWrapper or
      // CallableWrapper, not the objects callers passed in.
      return _executorService.shutdownNow();
   }

   @Override
   public <T> Future<T> submit(Callable<T> argTask) {
      LOG.debug("Submitting [{}]", argTask);
      // A failure is logged here and also reaches the caller as an ExecutionException from get().
      return _executorService.submit(wrap(argTask));
   }

   @Override
   public Future<?> submit(Runnable argTask) {
      LOG.debug("Submitting [{}]", argTask);
      return _executorService.submit(wrap(argTask));
   }

   @Override
   public <T> Future<T> submit(Runnable argTask, T argResult) {
      LOG.debug("Submitting [{}]", argTask);
      // The wrapper swallows failures, so get() yields argResult even when the task threw.
      return _executorService.submit(wrap(argTask), argResult);
   }

   /**
    * Wraps the given {@link Callable} in another callable that provides additional logging before
    * and after execution of the given callable
    * @param argCallable - callable to be wrapped
    * @return the wrapped callable
    */
   protected <T> Callable<T> wrap(Callable<T> argCallable) {
      return new CallableWrapper<>(LOG, argCallable);
   }

   /**
    * Wraps the given callables in other callables that provides additional logging before
    * and after execution of the callables
    * @param argCallables - the callables to wrap
    * @return the wrapped callables
    */
   protected <T> Collection<? extends Callable<T>> wrap(Collection<? extends Callable<T>> argCallables) {
      // Builds a new list of wrappers and keeps the source order. An empty collection gives an
      // empty list.
      return argCallables.stream().map(this::wrap).collect(Collectors.toList());
   }

   /**
    * Wraps the given {@link Runnable} in another runnable
    * @param argRunnable - runnable to be wrapped
    * @return the wrapped runnable
    */
   protected Runnable wrap(Runnable argRunnable) {
      return new RunnableWrapper(LOG, argRunnable);
   }

   /**
    * Rethrows after logging, so the executor still sees the failure and the future reports it.
    */
   private static class CallableWrapper<T> implements Callable<T> {

      private final Logger _logger;

      private final Callable<T> _callable;

      CallableWrapper(Logger argLogger, Callable<T> argCallable) {
         _logger = argLogger;
         _callable = argCallable;
      }

      @Override
      public T call() throws Exception {
         _logger.debug("Beginning execution of [{}]", _callable);
         try {
            T result = _callable.call();
            _logger.debug("Completed execution of [{}]", _callable);

            return result;
         } catch (Throwable t) {
            // The supplier means the message string is only built when error logging is enabled.
            _logger.error(() -> "Uncaught Exception Occurred when executing task [" + _callable + "]", t);
            throw t;
         }
      }
   }

   /**
    * Catches every Throwable, including Errors, and never rethrows. The executor therefore always
    * sees a run that completed normally.
    */
   private static class RunnableWrapper implements Runnable {

      private final Logger _logger;

      private final Runnable _runnable;

      RunnableWrapper(Logger argLogger, Runnable argRunnable) {
         _logger = argLogger;
         _runnable = argRunnable;
      }

      @Override
      public void run() {
         _logger.debug("Beginning execution of [{}]", _runnable);
         try {
            _runnable.run();
            _logger.debug("Completed execution of [{}]", _runnable);
         } catch (Throwable t) {
            _logger.error(() -> "Uncaught Exception Occurred when executing task [" + _runnable + "]", t);
         }
      }
   }
}
