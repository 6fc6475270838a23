/*
 * A smoke test that starts the application context and checks that the main domain services are
 * available as beans. It then checks that the default site, the one with an empty url namespace,
 * has exactly one system group named All Users.
 */
package com.elverel.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.elverel.DomainApplication;
import com.elverel.domain.backgroundjobs.IBackgroundJobService;
import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.licensing.IServerLicenseService;
import com.elverel.domain.notifications.service.ISendEmailService;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.user.IGroupService;
import com.elverel.domain.user.IUserManagementService;
import com.elverel.domain.user.auth.ILoginAppService;

class StartTest
{
    @Test
    void startsOnPostgresWithSchemaAndServices()
    {
        // Try-with-resources closes the context even when an assertion fails.
        try (AnnotationConfigApplicationContext context = DomainApplication.start())
        {
            for (Class<?> service : List.of(IUserManagementService.class, IGroupService.class, ILoginAppService.class,
                IServerLicenseService.class, ISiteService.class, ILdapSearchService.class, ISendEmailService.class,
                IBackgroundJobService.class))
            {
                assertNotNull(context.getBean(service));
            }
            // Counts system groups named All Users on the site with an empty url namespace;
            // anything other than one means the schema or seed data did not load as expected.
            final Number allUsers = (Number) context.getBean(EntityManagerFactory.class).createEntityManager().createNativeQuery("select count(*)"
                + " from sites s join groups g on g.site_id = s.id and g.system and g.name = 'All Users' where s.url_namespace = ''").getSingleResult();
            assertEquals(1, allUsers.intValue());
        }
    }
}
