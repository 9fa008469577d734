/*
 * A single-method test deciding whether a config path element applies; lambdas can implement it.
 */
package dtv.util.config.locator;

public interface IConfigPathApplicabilityCondition {
  boolean isApplicable();
}
