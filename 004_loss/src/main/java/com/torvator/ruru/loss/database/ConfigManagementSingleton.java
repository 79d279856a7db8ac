package com.torvator.ruru.loss.database;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_SINGLETON)
public class ConfigManagementSingleton{

    private static final Logger logger = Logger.getLogger(ConfigManagementSingleton.class.getName());

    private final JdbcTemplate jdbcTemplate;

    private static volatile Map<String, String> cfg = new HashMap<>();

    @Autowired
    public ConfigManagementSingleton(@Qualifier("ruruJdbcTemplate") JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Loads the configuration once at startup so getValue works before the first scheduled run.
     */
    @PostConstruct
    public void init() {
        maintenance();
    }

    /**
     * Reloads every 60,000 ms (1000 * 60), which is once a minute.
     */
    @Scheduled(fixedRate = 1000 * 60)
    private void maintenance() {
        // The row mapper returns null because only its side effect of filling the new map is used.
        // The list that query returns is discarded. The new map then replaces cfg whole, so a row
        // that stops being active is gone after the load.
        Map<String, String> loaded = new HashMap<>();
        jdbcTemplate.query("SELECT name, value FROM config WHERE active = 'Y'", (rs, rowNum) -> {
            loaded.put(rs.getString("name"), rs.getString("value"));
            return null;
        });
        cfg = loaded;
        logger.log(Level.INFO, "configuration loaded with size = " + cfg.size());
    }

    public String getValue(String name) {
        // Returns null for a name that has no loaded active row.
        String value = cfg.get(name);
        // No value in the log: the signing secret is read here too.
        logger.log(Level.INFO, "Value read for name " + name);
        return value;
    }

}
