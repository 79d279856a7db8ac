package com.torvator.ruru.oracle.cfg;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class ConfigManagmentSingleton {

    private final static Logger logger = Logger.getLogger(ConfigManagmentSingleton.class.getName());
    private JdbcTemplate jdbcTemplate;
    /**
     * Static map shared by all instances. Each load replaces it whole, so readers never see a map
     * being filled and a name that stops being active is gone after the next load.
     */
    private static volatile Map<String, String> cfg = new HashMap<>();

    @Autowired
    public ConfigManagmentSingleton(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Loads once at startup so getValue has data before the first scheduled run.
     */
    @PostConstruct
    public void select() {
        updateConfigurationFromDb();
    }

    /**
     * Reloads every 60 000 ms.
     */
    @Scheduled(fixedRate = 60 * 1000)
    private void updateConfigurationFromDb() {
        // The mapper returns null; rows are read only for their side effect on the new map.
        Map<String, String> loaded = new HashMap<>();
        jdbcTemplate.query("SELECT name, value FROM config WHERE active = 'Y'", (rs, rowNum) -> {
            loaded.put(rs.getString("name"), rs.getString("value"));
            return null;
        });
        cfg = loaded;
        logger.log(Level.INFO, "configuration was loaded successfully");
    }

    public String getValue(String name) {
        // null for a name without an active row at the last load.
        String value = cfg.get(name);
        // No value in the log: the signing secret is read here too.
        logger.log(Level.INFO, "cfg param read for name " + name);
        return value;
    }
}
