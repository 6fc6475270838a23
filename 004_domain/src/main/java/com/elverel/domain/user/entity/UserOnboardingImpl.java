/*
 * Exposes a UserOnboarding through the IUserOnboarding interface, giving access only to the help
 * center stage. The factory maps null to null, and it is the only caller of the private
 * constructor, so that constructor's null check cannot fire through it.
 */
package com.elverel.domain.user.entity;

import com.elverel.domain.user.IUserOnboarding;

/**
 * Bridge the public IUserOnboarding interface and the
 * UserOnboarding Hibernate class.
*/
public final class UserOnboardingImpl implements IUserOnboarding {
  private final UserOnboarding m_userOnboarding;

  public static IUserOnboarding getIUserOnboarding(final UserOnboarding userOnboarding) {
    return userOnboarding == null ? null : new UserOnboardingImpl(userOnboarding);
  }

  private UserOnboardingImpl(final UserOnboarding userOnboarding) {
    if (userOnboarding == null) {
      throw new NullPointerException("userOnboarding can not be null");
    }
    this.m_userOnboarding = userOnboarding;
  }

  @Override
  public NLPHelpCenterStage getNlpHelpCenterStage() {
    // Reads from the wrapped entity on each call, so later changes to the entity show through.
    return m_userOnboarding.getNlpHelpCenterStage();
  }
}
