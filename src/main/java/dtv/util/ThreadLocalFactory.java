/*
 * Gives each thread its own value from a supplier. The supplier can be swapped for the no-argument
 * constructor of a subclass named in a system property keyed by the base class name.
 * ThreadLocal.get already satisfies Supplier, so this object can be passed as a Supplier, and each
 * thread's instance is created lazily through initialValue.
 */
package dtv.util;

import java.lang.reflect.Constructor;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;

/**
 * Provides a factory to create type specific {@link ThreadLocal} objects.
 *
 * <p>Users can override the default using a system property with a fully qualified name
 * of the class that implements or extends the default type.
 *
 * <b>env.config.properties</b>
 * <pre>
 * &lt;property name="dtv.util.DefaultType" value="com.example.util.CustomType"/&gt;
 * </pre>
 *
 */
public class ThreadLocalFactory<T> extends ThreadLocal<T> implements Supplier<T> {
  private final Supplier<T> _supplier;

  public ThreadLocalFactory(Class<? extends T> argClass, Supplier<T> argDefaultSupplier) {
    Supplier<T> validatedSupplier = null;
    String overrideClass = System.getProperty(argClass.getName());

    if (!StringUtils.isEmpty(overrideClass)) {
      try {
        final Constructor<? extends T> overrideConstructor = Class.forName(overrideClass).asSubclass(argClass).getConstructor();
        overrideConstructor.newInstance();
        final Supplier<T> overrideSupplier = () -> {
          try {
            return overrideConstructor.newInstance();
          } catch (ReflectiveOperationException ex) {
            // A constructor failure after validation surfaces from initialValue as an Error.
            throw new Error(ex);
          }
        };
        // A failure here, or while loading, casting or constructing the class, falls into the
        // Throwable catch. It is logged and the default supplier stays in use.
        overrideSupplier.get(); //Validate no errors before accepting the override
        validatedSupplier = overrideSupplier;
      } catch (Throwable ex) {
        LogManager.getLogger(argClass).catching(ex);
      }
    }

    _supplier = (validatedSupplier == null) ? Objects.requireNonNull(argDefaultSupplier) : validatedSupplier;
  }

  /** {@inheritDoc} */
  @Override
  protected T initialValue() {
    return _supplier.get();
  }
}
