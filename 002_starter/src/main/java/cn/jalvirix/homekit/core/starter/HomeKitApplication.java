/*
 * Entry point that starts Spring Boot with auto-configuration enabled, so the context is assembled
 * from the configuration classes found that way.
 */
package cn.jalvirix.homekit.core.starter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;

@SpringBootConfiguration
@EnableAutoConfiguration
public class HomeKitApplication {

    public static void main(String[] args) {
        SpringApplication.run(HomeKitApplication.class, args);
    }
}
