/*
 * Registers two DataSource beans under distinct names. Each builder result is empty until Spring
 * Boot binds the properties of its prefix onto it. Both beans have the same type, so injection by
 * type alone would find two candidates.
 */
package com.torvator.ruru.loss.configuration;

import javax.sql.DataSource;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The charge database (settings ruru.datasource.*) and the database of the queues (jms.datasource.*).
 */
@Configuration
public class DataSourceConfiguration {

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
}
