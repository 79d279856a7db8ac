/*
 * Builds two JdbcTemplate beans, named ruruJdbcTemplate and jmsJdbcTemplate, one over each
 * qualified DataSource, so other beans can pick a database by qualifier.
 */
package com.torvator.ruru.loss.configuration;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

@Configuration
public class JdbcTemplateConfiguration{

    @Autowired
    @Qualifier("ruruDataSource")
    DataSource ruruDataSource;

    @Autowired
    @Qualifier("jmsDataSource")
    DataSource jmsDataSource;

    /**
     * Each template wraps only its own injected DataSource, so statements never cross between the
     * two databases.
     */
    @Bean(name = "ruruJdbcTemplate")
    public JdbcTemplate ruruJdbcTemplate() throws SQLException {
        return new JdbcTemplate(ruruDataSource);
    }

    @Bean(name = "jmsJdbcTemplate")
    public JdbcTemplate jmsJdbcTemplate() throws SQLException {
        return new JdbcTemplate(jmsDataSource);
    }

}
