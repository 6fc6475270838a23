package com.elverel.domain.user;

/**
 * NOTE: To add a new User ONBOARDING step:
 *       1. Add the new step enum to the {@link NLPHelpCenterStage} enum
 */
public interface IUserOnboarding {
    NLPHelpCenterStage getNlpHelpCenterStage();

    /**
     * Passed to ISystemUserService.updateUserNlpHelpCenterStage. DEFAULT and COMPLETED are the
     * only stages.
     */
    enum NLPHelpCenterStage {
        DEFAULT,
        COMPLETED
    }
}
