package com.elverel;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.AnnotationTransactionAttributeSource;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.interceptor.TransactionAttributeSource;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;
import org.springframework.web.context.request.RequestScope;

import com.zaxxer.hikari.HikariDataSource;

/**
 * The program's start: the Spring context of the domain layer on PostgreSQL. Settings come from
 * application.properties; a system property of the same name overrides each one.
 */
@Configuration
@ComponentScan({"com.elverel", "com.tableau"})
@PropertySource("classpath:application.properties")
@EnableTransactionManagement(proxyTargetClass = true)
public class DomainApplication
{
    /**
     * Starts the program and returns the running context.
     */
    public static AnnotationConfigApplicationContext start()
    {
        final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getBeanFactory().registerScope("request", new RequestScope());
        context.register(DomainApplication.class);
        context.refresh();
        context.registerShutdownHook();
        return context;
    }

    public static void main(final String[] args) throws InterruptedException
    {
        start();
        Thread.currentThread().join();
    }

    /**
     * The database, with the schema and the reference rows of a fresh install created where missing.
     */
    @Bean(destroyMethod = "close")
    public DataSource dataSource(final Environment env)
    {
        final HikariDataSource dataSource = new HikariDataSource();
        dataSource.setJdbcUrl(env.getRequiredProperty("jdbc.url"));
        dataSource.setUsername(env.getProperty("jdbc.user"));
        dataSource.setPassword(env.getProperty("jdbc.password"));
        final ResourceDatabasePopulator schema = new ResourceDatabasePopulator(new ClassPathResource("schema.sql"));
        schema.setSeparator(ScriptUtils.EOF_STATEMENT_SEPARATOR);
        schema.execute(dataSource);
        return dataSource;
    }

    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(final DataSource dataSource)
    {
        final LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
        factory.setPersistenceUnitName("workgroup");
        factory.setDataSource(dataSource);
        factory.setPackagesToScan("com.elverel");
        factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
        return factory;
    }

    @Bean
    public JpaTransactionManager transactionManager(final EntityManagerFactory entityManagerFactory)
    {
        return new JpaTransactionManager(entityManagerFactory);
    }

    /**
     * The code was woven with transactions on non-public methods too: the proxies honour them as well.
     */
    @Bean
    public TransactionAttributeSource transactionAttributeSource()
    {
        return new AnnotationTransactionAttributeSource(false);
    }

    /**
     * The woven transactional calls go through this aspect, outside the container: give it the
     * same transaction manager.
     */
    @Bean
    public AnnotationTransactionAspect annotationTransactionAspect(final PlatformTransactionManager transactionManager)
    {
        final AnnotationTransactionAspect aspect = AnnotationTransactionAspect.aspectOf();
        aspect.setTransactionManager(transactionManager);
        return aspect;
    }
}
