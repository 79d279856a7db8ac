/*
 * Builds two separate connection pools from two property prefixes and puts a JMS listener
 * container factory over each, plus a JDBC template over the charge database. Beans are told apart
 * by name, so injection points need @Qualifier with these names. Both factories come from one
 * helper that wraps the given data source in an Oracle AQ queue connection factory, so each
 * listener reads its queue through its own database.
 */
package com.torvator.ruru.components.configuration;

import javax.jms.JMSException;
import javax.sql.DataSource;

import oracle.jms.AQjmsFactory;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jms.config.DefaultJmsListenerContainerFactory;

/**
 * The charge database (ruruDataSource, settings ruru.datasource.*) and the database of the RURU_QUEUE
 * queues (jmsDataSource, settings jms.datasource.*), and a listener container factory over the AQ
 * queues of each: ruruCF for callbacks_queue, jmsCF for RURU_QUEUE.
 */
@Configuration
public class RurugateConfiguration {

    @Bean(name = "ruruDataSource")
    @ConfigurationProperties("ruru.datasource")
    public DataSource ruruDataSource() {
        return DataSourceBuilder.create().build();
    }

    @Bean(name = "jmsDataSource")
    @ConfigurationProperties("jms.datasource")
    public DataSource jmsDataSource() {
        return DataSourceBuilder.create().build();
    }

    /**
     * In this class, JDBC access is wired only to the charge database; there is no template over
     * jmsDataSource.
     */
    @Bean(name = "ruruJdbcTemplate")
    public JdbcTemplate ruruJdbcTemplate(@Qualifier("ruruDataSource") DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    @Bean(name = "ruruCF")
    public DefaultJmsListenerContainerFactory ruruCF(@Qualifier("ruruDataSource") DataSource dataSource) throws JMSException {
        return listenerContainerFactory(dataSource);
    }

    @Bean(name = "jmsCF")
    public DefaultJmsListenerContainerFactory jmsCF(@Qualifier("jmsDataSource") DataSource dataSource) throws JMSException {
        return listenerContainerFactory(dataSource);
    }

    /**
     * Not a bean: each call creates a new factory, so ruruCF and jmsCF never share a connection
     * factory.
     */
    private DefaultJmsListenerContainerFactory listenerContainerFactory(DataSource dataSource) throws JMSException {
        DefaultJmsListenerContainerFactory factory = new DefaultJmsListenerContainerFactory();
        factory.setConnectionFactory(AQjmsFactory.getQueueConnectionFactory(dataSource));
        return factory;
    }
}
