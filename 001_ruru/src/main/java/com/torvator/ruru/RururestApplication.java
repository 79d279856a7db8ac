/*
 * Starts the Spring Boot application. It scans com.torvator.ruru for components and turns on JMS
 * support and @Scheduled methods, such as the once-a-minute config reload.
 */
package com.torvator.ruru;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.jms.annotation.EnableJms;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@ComponentScan(basePackages = {"com.torvator.ruru"})
@EnableJms
@EnableScheduling
@EnableAutoConfiguration
public class RururestApplication {

    public static void main(String[] args) {
        SpringApplication.run(RururestApplication.class, args);
    }
}
