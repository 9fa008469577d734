package dtv.util.config.locator;

import dtv.util.common.CommonConstants;

public class XstorePosApplicability implements IConfigPathApplicabilityCondition {

  @Override
  public boolean isApplicable() {
    // DEFAULT and TLOG_GENERATOR types, plus any web server type, count as Xstore POS
    // applications.
    CommonConstants.ApplicationType currentType = CommonConstants.getApplicationType();

    //Any Xstore POS application must have DEFAULT, TLOG_GENERATOR or be a web server as the application type.
    return (CommonConstants.ApplicationType.DEFAULT == currentType) ||
        (CommonConstants.ApplicationType.TLOG_GENERATOR == currentType) ||
        currentType.isWebServer();
  }
}
