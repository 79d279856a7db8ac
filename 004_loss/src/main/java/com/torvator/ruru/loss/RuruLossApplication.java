/*
 * Boots the Spring application that runs the lost-charge scan, with JMS, scheduling, metrics and
 * Hystrix turned on. Without these, the @Scheduled scan and the @HystrixCommand status request
 * would have no effect.
 */
package com.torvator.ruru.loss;

import com.ryantenney.metrics.spring.config.annotation.EnableMetrics;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.hystrix.EnableHystrix;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.jms.annotation.EnableJms;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The scan covers all of com.torvator.ruru, so beans outside the loss package are picked up too.
 */
@SpringBootApplication
@ComponentScan(basePackages = { "com.torvator.ruru" })
@EnableJms
@EnableScheduling
@EnableAutoConfiguration
@EnableMetrics
@EnableHystrix
public class RuruLossApplication {
	
    // Starts the context, after which the scheduled scan drives the work.
    public static void main(String[] args) {
        SpringApplication.run(RuruLossApplication.class, args);
    }


}
