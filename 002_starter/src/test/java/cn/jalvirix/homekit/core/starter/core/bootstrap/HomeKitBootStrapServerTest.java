package cn.jalvirix.homekit.core.starter.core.bootstrap;

import cn.jalvirix.homekit.core.starter.HomeKitApplication;
import cn.jalvirix.homekit.core.starter.autoconfig.properties.HomeKitProperties;
import cn.jalvirix.homekit.core.starter.core.auth.impl.SimpleDemoHomeKitAuthInfoImpl;
import cn.jalvirix.homekit.core.starter.core.service.HomeKitService;

import io.github.hapjava.accessories.HomekitAccessory;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.SocketUtils;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * 程序按默认(simpleDemo)方式启动桥接设备: 127.0.0.1 与空闲端口
 */
@SpringBootTest(classes = HomeKitApplication.class, properties = {
        "jalvirix.homekit.ip-address=127.0.0.1",
        "jalvirix.homekit.base-scan-package-path=cn.jalvirix.homekit.core.starter.accessory"})
@ExtendWith(OutputCaptureExtension.class)
@DirtiesContext
public class HomeKitBootStrapServerTest {

    @Autowired
    private HomeKitBootStrapServer homeKitBootStrapServer;

    @Autowired
    private HomeKitService homeKitService;

    @Autowired
    private HomeKitProperties homeKitProperties;

    @DynamicPropertySource
    public static void homeKitPort(DynamicPropertyRegistry registry) {
        // The supplier is evaluated when the context resolves its properties. A free port keeps
        // this bridge from clashing with other test contexts.
        registry.add("jalvirix.homekit.port", SocketUtils::findAvailableTcpPort);
    }

    @Test
    public void bridgeStartsWithScannedAccessoriesAndPrintsPinAndQrCode(CapturedOutput output) throws Exception {
        assertThat(homeKitService.getAuthInfo()).isInstanceOf(SimpleDemoHomeKitAuthInfoImpl.class);
        assertThat(homeKitBootStrapServer.isRunning()).isTrue();
        assertThat(homeKitBootStrapServer.getCurrentRunningHomeKitAccessories()).extracting(HomekitAccessory::getId).containsExactlyInAnyOrder(2, 3);
        // The output is captured from startup, so these lines must have been printed before the
        // test method runs.
        assertThat(output).contains("The PIN for pairing is " + homeKitService.getAuthInfo().getPin()).contains("X-HM://").contains("██");

        // A plain unauthenticated GET to /accessories on the bridge port must get a 404 response.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + homeKitProperties.getPort() + "/accessories").openConnection();
        assertThat(connection.getResponseCode()).isEqualTo(404);
    }
}
