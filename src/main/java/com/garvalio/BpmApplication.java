/*
 * Starts the Spring application. main hands control to SpringApplication.run, which also loads the
 * bean definitions imported from applicationContext.xml on the classpath.
 */
package com.garvalio;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ImportResource;

/**
 * 流程服务启动入口：扫描com.garvalio，流程引擎及其门面、服务由applicationContext.xml装配
 */
@SpringBootApplication
@ImportResource("classpath:applicationContext.xml")
public class BpmApplication {

	public static void main(String[] args) {
		SpringApplication.run(BpmApplication.class, args);
	}

}
