/*
 * Records JWT ids per issuer through the injected DAO, answers whether an id and issuer pair has
 * already been recorded, and bulk-deletes entries that the DAO treats as expired. On writes, a
 * domain JwtInfo is built first and then copied field by field into the Postgres entity before it
 * is persisted.
 */
package com.elverel.domain.user.service;

import com.elverel.domain.user.auth.IJwtInfoService;
import com.elverel.domain.user.dao.IJwtInfoDao;
import com.elverel.domain.user.entity.JwtInfo;
import com.elverel.domain.user.entity.JwtInfoPostgres;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service()
public class JwtInfoService implements IJwtInfoService
{
	private static final Logger LOG = LoggerFactory.getLogger(JwtInfoService.class);
	
    private final IJwtInfoDao<JwtInfoPostgres> m_jwtInfoDao;

    @Autowired
    public JwtInfoService(IJwtInfoDao<JwtInfoPostgres> jwtInfoDao)
    {
        m_jwtInfoDao = jwtInfoDao;
    }
    
    /**
     * The transaction is read-only, and because exceptions are excluded from rollback, a failing
     * lookup does not mark an enclosing transaction rollback-only.
     */
    @Transactional(readOnly = true,
    		noRollbackFor = Exception.class)
	@Override
	public boolean doesJWTEntryExist(String jti, String issuer)
	{
    	// Any non-null lookup result counts as a match. The entry's expiration is not checked
    	// here.
    	return  (m_jwtInfoDao.findByJtiAndIssuer(jti, issuer) != null);
	}
    
    @Transactional
    @Override
	public void recordJWTInfo(String jti, String issuer, Date expiration)
	{
       	JwtInfo jwtInfo = new JwtInfo(jti, issuer, expiration);
       	JwtInfoPostgres entity = toPGEntity(jwtInfo);
        m_jwtInfoDao.persist(entity);
	}
    
    @Transactional(rollbackFor = { Exception.class })
    @Override
    public int cleanup()
    {
        int numDeleted = m_jwtInfoDao.deleteExpiredJWTEntries();
        LOG.info("Deleted {} expired JwtInfo entries", numDeleted);
        return numDeleted;
    }
    
    /**
     * The JWT id, issuer and expiry are the only fields copied. Each call creates a new, unsaved
     * entity.
     */
    private JwtInfoPostgres toPGEntity(JwtInfo jwtInfo)
    {
    	 JwtInfoPostgres jwtInfoPostgres = new JwtInfoPostgres();

    	 jwtInfoPostgres.setJwtId(jwtInfo.getJTI());
    	 jwtInfoPostgres.setIssuer(jwtInfo.getIssuer());
    	 jwtInfoPostgres.setExpiresAt(jwtInfo.getExpiresAt());

    	 return jwtInfoPostgres;
    }
}
