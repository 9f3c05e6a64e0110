/*
 * Tests persistence of a configured accessory across two application starts that share the H2 file
 * jalvirix-homekit.mv.db. The first start reads the LightbulbAccessory metadata rows, builds a
 * config with id 7 that maps every stored method, and saves it. The second start must find id 7
 * among the running bridge accessories as a working proxy. It then deletes one method config and
 * one type, and checks what remains.
 */
package cn.jalvirix.homekit.core.starter.autoconfig;

import cn.jalvirix.homekit.core.enums.InvokeTypeEnum;
import cn.jalvirix.homekit.core.model.ReturnArg;
import cn.jalvirix.homekit.core.starter.HomeKitApplication;
import cn.jalvirix.homekit.core.starter.constants.HomeKitAccessoryTypeEnum;
import cn.jalvirix.homekit.core.starter.core.bootstrap.HomeKitBootStrapServer;
import cn.jalvirix.homekit.core.starter.entity.HomeKitAccessoryConfigEntity;
import cn.jalvirix.homekit.core.starter.entity.HomeKitAccessoryTypeConfigEntity;
import cn.jalvirix.homekit.core.starter.entity.HomeKitAccessoryTypeEntity;
import cn.jalvirix.homekit.core.starter.entity.metadata.HomeKitAccessoryEntity;
import cn.jalvirix.homekit.core.starter.repository.HomeKitAccessoryConfigRepository;
import cn.jalvirix.homekit.core.starter.repository.HomeKitAccessoryMethodRepository;
import cn.jalvirix.homekit.core.starter.repository.HomeKitAccessoryRepository;

import io.github.hapjava.accessories.HomekitAccessory;
import io.github.hapjava.accessories.LightbulbAccessory;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.SocketUtils;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * 保存在 H2 文件数据库中的灯泡配置, 下次启动时经代理加入桥接设备
 */
public class HomeKitConfiguredAccessoryTest {

    /**
     * Each start uses loopback and a freshly found free port. The embeddedAndFile type keeps the
     * data in the file, so it survives closing the first context.
     */
    private static ConfigurableApplicationContext start() {
        return new SpringApplicationBuilder(HomeKitApplication.class).run("--jalvirix.homekit.ip-address=127.0.0.1",
                "--jalvirix.homekit.port=" + SocketUtils.findAvailableTcpPort(), "--jalvirix.homekit.datasource.type=embeddedAndFile");
    }

    @Test
    public void savedLightbulbConfigJoinsTheBridgeAtTheNextStart() throws Exception {
        // Removes a database left by an earlier run, so the metadata and config id 7 start from
        // nothing. The result is ignored, so a missing file is fine.
        new File("jalvirix-homekit.mv.db").delete();
        try (ConfigurableApplicationContext context = start()) {
            // The ACCESSORY metadata is present as soon as the context is up. The lightbulb row is
            // picked by its class, and the test fails if it is absent.
            HomeKitAccessoryEntity lightbulb = context.getBean(HomeKitAccessoryRepository.class).findByType(HomeKitAccessoryTypeEnum.ACCESSORY).stream()
                    .filter(accessory -> LightbulbAccessory.class.equals(accessory.getClazz())).findFirst().orElseThrow();
            HomeKitAccessoryConfigEntity config = new HomeKitAccessoryConfigEntity();
            config.setId(7);
            config.setName("Configured Lightbulb");
            HomeKitAccessoryTypeEntity type = new HomeKitAccessoryTypeEntity();
            type.setTypeClass(lightbulb);
            type.setHomeKitAccessoryConfigEntity(config);
            // Creates one type config for each stored method of the lightbulb. Each one links back
            // to its type, and the type links back to its config.
            type.setAccessoryTypeConfig(context.getBean(HomeKitAccessoryMethodRepository.class).findAllByHomeKitAccessory_Id(lightbulb.getId()).stream()
                    .map(method -> {
                        HomeKitAccessoryTypeConfigEntity typeConfig = new HomeKitAccessoryTypeConfigEntity();
                        typeConfig.setMethod(method);
                        typeConfig.setHomeKitAccessoryTypeEntity(type);
                        // contains("subscribe") also matches unsubscribe names, so both keep
                        // NOT_INVOKE, which lets the proxy hold and clear the callback. Every
                        // other method gets VALUE with the string "true".
                        typeConfig.setInvokeType(method.getMethodName().contains("subscribe") ? InvokeTypeEnum.NOT_INVOKE : InvokeTypeEnum.VALUE);
                        typeConfig.setReturnArg(new ReturnArg());
                        typeConfig.getReturnArg().setArg("true");
                        return typeConfig;
                    }).collect(Collectors.toList()));
            config.setHomeKitAccessoryTypes(List.of(type));
            // The save happens before the try block closes the first context.
            context.getBean(HomeKitAccessoryConfigRepository.class).save(config);
        }

        try (ConfigurableApplicationContext context = start()) {
            HomekitAccessory accessory = context.getBean(HomeKitBootStrapServer.class).getCurrentRunningHomeKitAccessories().stream()
                    .filter(running -> running.getId() == 7).findFirst().orElseThrow();
            LightbulbAccessory configuredLightbulb = (LightbulbAccessory) accessory;
            AtomicInteger changes = new AtomicInteger();

            assertThat(configuredLightbulb.getName().join()).isEqualTo("Configured Lightbulb");
            // The stored "true" is converted to Boolean true for the getter's return type.
            assertThat(configuredLightbulb.getLightbulbPowerState().join()).isTrue();
            configuredLightbulb.subscribeLightbulbPowerState(changes::incrementAndGet);
            // Setting through the proxy notifies the callback subscribed just before, once.
            configuredLightbulb.setLightbulbPowerState(false).join();
            assertThat(changes).hasValue(1);

            // 删除一条方法配置或一个类型, 不删及所属的类型与配件、其它配置及共用的方法元数据
            HomeKitAccessoryConfigRepository configRepository = context.getBean(HomeKitAccessoryConfigRepository.class);
            TransactionTemplate transactionTemplate = context.getBean(TransactionTemplate.class);
            EntityManager entityManager = context.getBean(EntityManager.class);
            HomeKitAccessoryMethodRepository methodRepository = context.getBean(HomeKitAccessoryMethodRepository.class);
            // Snapshot of the shared method metadata rows, used later to prove that the deletions
            // do not cascade into them.
            long methodTotal = methodRepository.count();
            // Loads config 7 inside one transaction so the lazy lists can be walked. It removes
            // the first type config both from its owning list and through the EntityManager, and
            // returns how many are left.
            int remainingTypeConfigs = transactionTemplate.execute(status -> {
                HomeKitAccessoryConfigEntity config = configRepository.findById(7).orElseThrow();
                assertThat(config.toString()).contains("Configured Lightbulb");
                List<HomeKitAccessoryTypeConfigEntity> typeConfigs = config.getHomeKitAccessoryTypes().get(0).getAccessoryTypeConfig();
                entityManager.remove(typeConfigs.remove(0));
                return typeConfigs.size();
            });
            // A separate transaction reloads the config and must see the same reduced count, so
            // the removal was committed and the other method configs survived.
            assertThat(transactionTemplate.<Integer>execute(status -> configRepository.findById(7).orElseThrow().getHomeKitAccessoryTypes().get(0).getAccessoryTypeConfig().size()))
                    .isEqualTo(remainingTypeConfigs);
            // Removes the whole first type the same way. Afterwards config 7 must still exist and
            // the method metadata count must be unchanged.
            transactionTemplate.executeWithoutResult(status -> entityManager.remove(configRepository.findById(7).orElseThrow().getHomeKitAccessoryTypes().remove(0)));
            assertThat(configRepository.existsById(7)).isTrue();
            assertThat(methodRepository.count()).isEqualTo(methodTotal);
        }
    }
}
