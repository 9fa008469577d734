/*
 * Decides whether one REST service element applies. It is true when the inherited POS check passes
 * or the running application type matches the given service type.
 */
package dtv.util.config.locator;

import dtv.util.common.CommonConstants;

import java.text.MessageFormat;

public class XstoreServiceApplicability extends XstorePosApplicability implements IConfigPathApplicabilityCondition {

  private IConfigPathApplicabilityCondition _applicationTypeApplicability;

  public XstoreServiceApplicability(CommonConstants.ApplicationType argApplicationType) {
    // A null or non-service type throws here, at construction time.
    if (argApplicationType == null || !(argApplicationType.isService())) {
      String message = MessageFormat.format(
          "The ApplicationType that is passed to {0} must represent an Xstore REST service application. {1} does not,",
          this.getClass().getName(), (argApplicationType == null) ? null : argApplicationType.name());
      throw new IllegalArgumentException(message);
    }
    this._applicationTypeApplicability = new ApplicationTypeApplicability(argApplicationType);
  }

  @Override
  public boolean isApplicable() {
    // Either check is enough, so POS-type applications also pass every service condition.
    return super.isApplicable() ||
        this._applicationTypeApplicability.isApplicable();
  }
}
