package com.elverel.domain.user.dao;

/**
 * IJwtInfoDao interface.
 * This is NOT an IBaseDao as JwtInfo has a composite PK and is only ever "saved"
 */
public interface IJwtInfoDao <T> {
  /**
   * The given jti can only be used once per iss. This checks to see if the given jti
   * has previously been used by the given issuer.
   * @param jti The unique identifier for the JWT
   * @param iss The issuer of the JWT
   * @return The entry for the jti if it exists and hasn't expired, null otherwise.
   */
  T findByJtiAndIssuer(String jti, String iss);

  /**
   * Delete JwtInfo entities for entries that have an expires_at
   * that is before the current time.
   * @return The number of deleted jwt info entries
   */
  int deleteExpiredJWTEntries();

  /**
   * Storing entries is the only write offered. With findByJtiAndIssuer it records a jti so a later
   * reuse by the same issuer is found.
   */
  void persist(T jwtInfo);
}
