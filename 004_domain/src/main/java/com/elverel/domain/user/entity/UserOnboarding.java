/*
 * Maps the user_onboardings table, storing one NLP help center stage for a system user. The user
 * is kept as a plain SystemUserId value converted to a column, not as a SystemUser association.
 * Loading a row therefore never fetches the user. The id comes from a sequence, and its setter is
 * private, so only Hibernate assigns it.
 */
package com.elverel.domain.user.entity;

import com.elverel.core.entity.SystemUserIdConverter;
import com.elverel.domain.user.IUserOnboarding;
import com.elverel.domain.user.SystemUserId;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

@Table(name = "user_onboardings")
@Entity
@DynamicInsert
@DynamicUpdate
public class UserOnboarding implements Serializable {

  private Integer m_id;
  private SystemUserId m_systemUserId;
  private IUserOnboarding.NLPHelpCenterStage m_nlpHelpCenterStage;

  /**
   * JPA needs a no-argument constructor to build instances when loading rows.
   */
  public UserOnboarding() { }

  /**
   * Leaves the id null so the sequence supplies it when the row is first persisted.
   */
  public UserOnboarding(SystemUserId systemUserId, IUserOnboarding.NLPHelpCenterStage nlpHelpCenterStage) {
    this.m_systemUserId = systemUserId;
    this.m_nlpHelpCenterStage = nlpHelpCenterStage;
  }

  @SequenceGenerator(name = "UserOnboardingGenerator", sequenceName = "user_onboardings_id_seq")
  @Id
  @GeneratedValue(generator = "UserOnboardingGenerator")
  public Integer getId() {
    return m_id;
  }

  private void setId(Integer id) {
    this.m_id = id;
  }

  /**
   * SystemUserIdConverter turns the typed id into the system_user_id column value and back. There
   * is no relationship annotation, so the value is read as a plain column.
   */
  @Column(name = "system_user_id")
  @JoinColumn(name = "system_user_id")
  @Convert(converter = SystemUserIdConverter.class)
  public SystemUserId getSystemUserId() {
    return m_systemUserId;
  }

  public void setSystemUserId(SystemUserId systemUserId) {
    m_systemUserId = systemUserId;
  }

  /**
   * STRING storage writes the constant's name, so renaming a NLPHelpCenterStage constant breaks
   * existing rows.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "nlp_help_center_stage")
  public IUserOnboarding.NLPHelpCenterStage getNlpHelpCenterStage() {
    return m_nlpHelpCenterStage;
  }

  public void setNlpHelpCenterStage(IUserOnboarding.NLPHelpCenterStage nlpHelpCenterStage) {
    m_nlpHelpCenterStage = nlpHelpCenterStage;
  }
}
