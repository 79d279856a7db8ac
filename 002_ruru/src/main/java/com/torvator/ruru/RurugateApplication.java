/*
 * Boots the Spring application, which scans com.torvator.ruru for components and turns on JMS
 * listeners, scheduling, metrics and Hystrix. It also supplies one shared RestTemplate for
 * outgoing HTTP calls.
 */
package com.torvator.ruru;

import com.ryantenney.metrics.spring.config.annotation.EnableMetrics;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.hystrix.EnableHystrix;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.jms.annotation.EnableJms;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.client.RestTemplate;

/**
 * Entry point. Enables JMS listeners, scheduled tasks, metrics and Hystrix for every component
 * found under com.torvator.ruru.
 */
@SpringBootApplication
@ComponentScan(basePackages = "com.torvator.ruru")
@EnableJms
@EnableScheduling
@EnableAutoConfiguration
@EnableMetrics
@EnableHystrix
public class RurugateApplication {
    public static void main(String[] args) {
        SpringApplication.run(RurugateApplication.class, args);
    }
    /**
     * Registers one default RestTemplate bean, so components that make HTTP calls get this
     * instance by injection instead of building their own.
     */
    @Bean
    RestTemplate restTemplate(){
        return new RestTemplate();
    }
}
