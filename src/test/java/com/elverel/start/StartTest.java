package com.elverel.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.elverel.DomainApplication;
import com.elverel.domain.licensing.ICoreLicenseDao;

class StartTest
{
    @Test
    void startsOnPostgresWithSchemaAndServices()
    {
        try (AnnotationConfigApplicationContext context = DomainApplication.start())
        {
            final ICoreLicenseDao dao = context.getBean(ICoreLicenseDao.class);
            final Number tables = (Number) context.getBean(EntityManagerFactory.class).createEntityManager()
                .createNativeQuery("select count(*) from information_schema.tables where table_name = 'core_licenses'")
                .getSingleResult();
            assertEquals(1, tables.intValue());
            assertEquals(0, dao.findAll().size());
        }
    }
}
