/*
 * Starts the application with default settings on loopback and a free port, and simulates a
 * pairing by creating a user directly on the auth info. It then checks that HomeKitUserService
 * lists, finds and deletes that controller, so both beans must share the same stored pairing data.
 */
package cn.jalvirix.homekit.core.starter.core.service.impl;

import cn.jalvirix.homekit.core.starter.HomeKitApplication;
import cn.jalvirix.homekit.core.starter.core.service.HomeKitService;
import cn.jalvirix.homekit.core.starter.core.service.HomeKitUserService;
import cn.jalvirix.homekit.core.starter.model.vo.HomeKitUserVo;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.SocketUtils;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * 列出、确认并删除已配对的控制端
 */
@SpringBootTest(classes = HomeKitApplication.class, properties = {
        "jalvirix.homekit.ip-address=127.0.0.1"})
@DirtiesContext
public class HomeKitUserServiceImplTest {

    @Autowired
    private HomeKitUserService homeKitUserService;

    @Autowired
    private HomeKitService homeKitService;

    @DynamicPropertySource
    public static void homeKitPort(DynamicPropertyRegistry registry) {
        registry.add("jalvirix.homekit.port", SocketUtils::findAvailableTcpPort);
    }

    @Test
    public void pairedControllerIsListedAndRemoved() {
        // 配对时 HAP-Java 调用 createUser
        homeKitService.getAuthInfo().createUser("iphone-a", new byte[]{1, 2, 3});

        // Without a name, hasUser only asks whether any controller is paired.
        assertThat(homeKitUserService.hasUser()).isTrue();
        assertThat(homeKitUserService.getUserList()).extracting(HomeKitUserVo::getName).contains("iphone-a");
        assertThat(homeKitUserService.hasUser("iphone-a")).isTrue();
        // Lookups are by exact name, so an unpaired name reports false.
        assertThat(homeKitUserService.hasUser("iphone-b")).isFalse();

        // Deleting reports true only when the user existed. The second delete of the same name
        // finds nothing and reports false.
        assertThat(homeKitUserService.deleteUser("iphone-a")).isTrue();
        assertThat(homeKitUserService.hasUser("iphone-a")).isFalse();
        assertThat(homeKitUserService.deleteUser("iphone-a")).isFalse();
    }
}
