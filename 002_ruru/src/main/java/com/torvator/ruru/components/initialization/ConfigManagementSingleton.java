/*
 * Keeps an in-memory copy of the active rows of the config table and serves lookups by name. The
 * map is loaded right after construction and then reloaded every minute by the scheduler; each
 * load fills a fresh map and swaps it into the shared static field, so getValue never sees a
 * half-filled map.
 */
package com.torvator.ruru.components.initialization;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class ConfigManagementSingleton {

	private static final Logger logger = Logger.getLogger(ConfigManagementSingleton.class.getName());

	private final JdbcTemplate jdbcTemplate;

	/**
	 * Static and volatile: a reload publishes the new map by one reference write, and each reader
	 * sees either the old map or the new one whole.
	 */
	private static volatile Map<String, String> cfg = new HashMap<>();

	@Autowired
	public ConfigManagementSingleton(@Qualifier("ruruJdbcTemplate") JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	@PostConstruct
	public void init() {
		maintenance();
	}

	@Scheduled(fixedRate = 60 * 1000)
	private void maintenance() {
		// Each load replaces the map whole, so a row that stops being active is gone after it.
		Map<String, String> loaded = new HashMap<>();
		// If the query throws, cfg is not reassigned and the previous map stays in use; when two
		// rows share a name, the row read later wins.
		jdbcTemplate.query("SELECT name, value FROM config WHERE active = 'Y'",
				(rs, i) -> {
					loaded.put(rs.getString("name"), rs.getString("value"));
					return null;
				}
		);
		cfg = loaded;
		logger.log(Level.INFO, "configuration loaded with size = " + cfg.size());
	}

	public String getValue(String name) {
		// Returns null for a name that is absent or no longer active.
		String value = cfg.get(name);
		// No value in the log: the signing secret is read here too.
		logger.log(Level.INFO, "Value read for name " + name);
		return value;
	}
}
