/*
 * Tests HomeKitControlServiceImpl on the embedded database with auto-start off, so the bridge is
 * down until homeKitServerSwitch(true). All tests share one context and its bridge state, and the
 * order of test methods is not fixed, so each test first sets the server state it needs. The tests
 * cover the accessory catalogue and method lookups, the QR code and PIN, dashboard counts, the
 * on/off results of the switch, and starting or stopping single accessories.
 */
package cn.jalvirix.homekit.core.starter.core.service.impl;

import cn.jalvirix.homekit.core.starter.HomeKitApplication;
import cn.jalvirix.homekit.core.starter.autoconfig.properties.HomeKitProperties;
import cn.jalvirix.homekit.core.starter.constants.HomeKitAccessoryTypeEnum;
import cn.jalvirix.homekit.core.starter.core.service.HomeKitService;
import cn.jalvirix.homekit.core.starter.model.vo.HomeKitAccessoryDetailVo;
import cn.jalvirix.homekit.core.starter.model.vo.HomeKitAccessoryMethodVo;
import cn.jalvirix.homekit.core.starter.model.vo.HomeKitAccessoryVo;
import cn.jalvirix.homekit.core.starter.model.vo.HomeKitDashBoardVo;

import io.github.hapjava.accessories.LightbulbAccessory;
import io.github.hapjava.accessories.optionalcharacteristic.AccessoryWithBrightness;

import java.net.Socket;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.SocketUtils;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * embedded 模式、不自动启动时, 控制服务对运行中的程序的各项调用
 */
@SpringBootTest(classes = HomeKitApplication.class, properties = {
        "jalvirix.homekit.ip-address=127.0.0.1",
        "jalvirix.homekit.auto-start=false",
        "jalvirix.homekit.datasource.type=embedded",
        "jalvirix.homekit.base-scan-package-path=cn.jalvirix.homekit.core.starter.accessory"})
@DirtiesContext
public class HomeKitControlServiceImplTest {

    @Autowired
    private HomeKitControlServiceImpl homeKitControlService;

    @Autowired
    private HomeKitService homeKitService;

    @Autowired
    private HomeKitProperties homeKitProperties;

    @DynamicPropertySource
    public static void homeKitPort(DynamicPropertyRegistry registry) {
        registry.add("jalvirix.homekit.port", SocketUtils::findAvailableTcpPort);
    }

    // The type strings "running" and "stopped" filter accessories by status, and null lists all of
    // them.
    private List<Integer> accessoryIds(String type) {
        return homeKitControlService.getHomeKitAccessoryList(type).stream().map(HomeKitAccessoryDetailVo::getId).toList();
    }

    @Test
    public void catalogueQrCodeAndDashboardDescribeTheRunningBridge() {
        // The dashboard and running-list expectations below need the bridge on.
        homeKitControlService.homeKitServerSwitch(true);
        List<HomeKitAccessoryVo> accessories = homeKitControlService.getHomeKitList(HomeKitAccessoryTypeEnum.ACCESSORY);
        List<HomeKitAccessoryVo> optionalCharacteristics = homeKitControlService.getHomeKitList(HomeKitAccessoryTypeEnum.OPTIONAL_CHARACTERISTIC);
        HomeKitAccessoryVo lightbulb = accessories.stream().filter(vo -> LightbulbAccessory.class.getName().equals(vo.getClazz())).findFirst().orElseThrow();

        assertThat(optionalCharacteristics).extracting(HomeKitAccessoryVo::getClazz).contains(AccessoryWithBrightness.class.getName());
        // The unfiltered list must be exactly the accessories plus the optional characteristics.
        assertThat(homeKitControlService.getHomeKitList()).hasSize(accessories.size() + optionalCharacteristics.size());
        assertThat(homeKitControlService.getHomeKit(lightbulb.getId())).isEqualTo(lightbulb);
        assertThat(lightbulb.getType()).isEqualTo("ACCESSORY");
        // An unknown id gives a placeholder whose id is -1 instead of null or an exception.
        assertThat(homeKitControlService.getHomeKitAccessory(-5).getId()).isEqualTo(-1);

        @SuppressWarnings("unchecked")
        List<HomeKitAccessoryMethodVo> methods = (List<HomeKitAccessoryMethodVo>) homeKitControlService.getHomeKitMethod(lightbulb.getId(), false);
        HomeKitAccessoryMethodVo getServices = methods.stream().filter(method -> "getServices".equals(method.getMethodName())).findFirst().orElseThrow();
        assertThat(methods).extracting(HomeKitAccessoryMethodVo::getMethodName).contains("getLightbulbPowerState", "setLightbulbPowerState");
        // getServices is a default interface method, so it is flagged isDefault.
        assertThat(getServices.isDefault()).isTrue();
        // With a method id, the single VO returned must equal the one from the list.
        assertThat(homeKitControlService.getHomeKitMethod(lightbulb.getId(), getServices.getId(), true)).isEqualTo(getServices);
        // An unknown method id yields a VO with id -1.
        assertThat(((HomeKitAccessoryMethodVo) homeKitControlService.getHomeKitMethod(lightbulb.getId(), -5, false)).getId()).isEqualTo(-1);

        assertThat(homeKitControlService.getQrCodeAndPinCode().getQrCode()).startsWith("X-HM://");
        assertThat(homeKitControlService.getQrCodeAndPinCode().getPinCode()).isEqualTo(homeKitService.getAuthInfo().getPin());
        assertThat(homeKitControlService.getDashBoardData()).isEqualTo(new HomeKitDashBoardVo((long) accessories.size(),
                (long) optionalCharacteristics.size(), 2L, 2L, (long) homeKitService.getAuthInfo().getUserList().size()));
    }

    @Test
    public void serverSwitchReportsOnlyRealChanges() throws Exception {
        // Forces the server off whatever an earlier test left. The result is ignored because it
        // depends on that earlier state.
        homeKitControlService.homeKitServerSwitch(false);
        // Switching to the state already in effect reports false. Only a real change reports true.
        assertThat(homeKitControlService.homeKitServerSwitch(false)).isFalse();
        assertThat(homeKitControlService.getHomeKitServerStatus()).isFalse();

        assertThat(homeKitControlService.homeKitServerSwitch(true)).isTrue();
        assertThat(homeKitControlService.homeKitServerSwitch(true)).isFalse();
        assertThat(homeKitControlService.getHomeKitServerStatus()).isTrue();
        assertThat(accessoryIds("running")).containsExactlyInAnyOrder(2, 3);
        // Opening a socket throws if nothing listens, so this proves the bridge really bound its
        // port.
        new Socket("127.0.0.1", homeKitProperties.getPort()).close();

        assertThat(homeKitControlService.homeKitServerSwitch(false)).isTrue();
        assertThat(homeKitControlService.getHomeKitServerStatus()).isFalse();
    }

    @Test
    public void accessoriesStartAndStopOnTheRunningBridgeOnly() {
        homeKitControlService.homeKitServerSwitch(false);
        // With the server off, stopping an accessory is refused.
        assertThat(homeKitControlService.accessoryOptional(false, 3)).isFalse();

        homeKitControlService.homeKitServerSwitch(true);
        // Unknown id 99 is refused. Stopping 3 succeeds once, and a second stop reports false.
        // Stopping 2 is also refused here, and 2 keeps running.
        assertThat(homeKitControlService.accessoryOptional(false, 99)).isFalse();
        assertThat(homeKitControlService.accessoryOptional(false, 3)).isTrue();
        assertThat(homeKitControlService.accessoryOptional(false, 3)).isFalse();
        assertThat(homeKitControlService.accessoryOptional(false, 2)).isFalse();
        assertThat(accessoryIds("running")).containsExactly(2);
        assertThat(accessoryIds("stopped")).containsExactly(3);
        // With a null type, both accessories are listed, one running and one stopped.
        assertThat(homeKitControlService.getHomeKitAccessoryList(null)).extracting(HomeKitAccessoryDetailVo::getStatus).containsExactlyInAnyOrder(true, false);

        // Restarting 3 succeeds once, and repeating it reports false.
        assertThat(homeKitControlService.accessoryOptional(true, 3)).isTrue();
        assertThat(homeKitControlService.accessoryOptional(true, 3)).isFalse();
        assertThat(accessoryIds("running")).containsExactlyInAnyOrder(2, 3);
    }
}
