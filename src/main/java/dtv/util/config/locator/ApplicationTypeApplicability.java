package dtv.util.config.locator;

import dtv.util.common.CommonConstants;

/**
 * {@link IConfigPathApplicabilityCondition} implementation which applies based on the type of application.
 * 
 */
public class ApplicationTypeApplicability implements IConfigPathApplicabilityCondition {

    private CommonConstants.ApplicationType _applicationType;

    public ApplicationTypeApplicability(CommonConstants.ApplicationType argType) {
        super();
        _applicationType = argType;
    }

    /* (non-Javadoc)
     * @see dtv.util.config.locator.IConfigPathApplicabilityCondition#isApplicable()
     */
    @Override
    public boolean isApplicable() {
        // The application type is read on every call, so a change in it is reflected without
        // rebuilding this condition.
        return CommonConstants.getApplicationType() == _applicationType;
    }

}
