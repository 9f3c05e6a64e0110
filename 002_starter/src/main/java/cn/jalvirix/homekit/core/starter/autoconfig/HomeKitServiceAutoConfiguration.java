/*
 * Builds the HomeKit service beans after the data configuration has run. Under the demo condition,
 * the accessory service holds only the accessories found by package scan. With a database, the
 * same kind of service also receives one proxy per stored accessory config, converted from
 * entities inside a transaction. On an empty metadata table, the control service bean first seeds
 * one row for every interface in HAP-Java's accessories package, with that interface's declared
 * methods. The user service is registered in every mode and depends on the bootstrap server bean.
 */
package cn.jalvirix.homekit.core.starter.autoconfig;

import cn.jalvirix.homekit.core.model.HomeKitAccessoryConfig;
import cn.jalvirix.homekit.core.model.HomeKitAccessoryType;
import cn.jalvirix.homekit.core.model.HomeKitAccessoryTypeConfig;
import cn.jalvirix.homekit.core.proxy.HomeKitAccessoryProxy;
import cn.jalvirix.homekit.core.starter.autoconfig.condition.SimpleDemoHomeKitCondition;
import cn.jalvirix.homekit.core.starter.autoconfig.properties.HomeKitProperties;
import cn.jalvirix.homekit.core.starter.constants.HomeKitAccessoryTypeEnum;
import cn.jalvirix.homekit.core.starter.core.auth.JalviRixHomeKitAuthInfo;
import cn.jalvirix.homekit.core.starter.core.bootstrap.HomeKitBootStrapServer;
import cn.jalvirix.homekit.core.starter.core.service.HomeKitService;
import cn.jalvirix.homekit.core.starter.core.service.HomeKitUserService;
import cn.jalvirix.homekit.core.starter.core.service.impl.HomeKitControlServiceImpl;
import cn.jalvirix.homekit.core.starter.core.service.impl.HomeKitServiceImpl;
import cn.jalvirix.homekit.core.starter.core.service.impl.HomeKitUserServiceImpl;
import cn.jalvirix.homekit.core.starter.entity.HomeKitAccessoryConfigEntity;
import cn.jalvirix.homekit.core.starter.entity.metadata.HomeKitAccessoryEntity;
import cn.jalvirix.homekit.core.starter.entity.metadata.HomeKitAccessoryMethodEntity;
import cn.jalvirix.homekit.core.starter.repository.HomeKitAccessoryConfigRepository;
import cn.jalvirix.homekit.core.starter.repository.HomeKitAccessoryMethodRepository;
import cn.jalvirix.homekit.core.starter.repository.HomeKitAccessoryRepository;
import cn.jalvirix.homekit.core.utils.CommonUtil;

import com.google.common.collect.Lists;

import io.github.hapjava.accessories.HomekitAccessory;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.reflections.Reflections;
import org.reflections.scanners.Scanners;
import org.springframework.beans.BeanUtils;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.ReflectionUtils;

/**
 * 创建 HomeKit 服务: 配件服务、用户服务, 以及使用数据库时的控制服务
 */
@Configuration(proxyBeanMethods = false)
@AutoConfigureAfter(HomeKitDataAutoConfiguration.class)
public class HomeKitServiceAutoConfiguration {

    @Bean
    @Conditional(SimpleDemoHomeKitCondition.class)
    public HomeKitService homeKitService(JalviRixHomeKitAuthInfo homeKitAuthInfo, HomeKitProperties homeKitProperties) {
        // The scan path may be null, in which case the service starts with no scanned accessories.
        return new HomeKitServiceImpl(homeKitAuthInfo, homeKitProperties.getBaseScanPackagePath());
    }

    /**
     * 使用数据库时, 数据库中配置的配件经代理加入配件列表
     */
    @Bean
    @Conditional(HomeKitDataAutoConfiguration.DataBaseCondition.class)
    public HomeKitService dataBaseHomeKitService(JalviRixHomeKitAuthInfo homeKitAuthInfo, HomeKitProperties homeKitProperties,
                                                 HomeKitAccessoryConfigRepository homeKitAccessoryConfigRepository, TransactionTemplate transactionTemplate) {
        // Because proxyBeanMethods is false, this is a plain call that creates a new service, not
        // the demo bean.
        HomeKitService homeKitService = homeKitService(homeKitAuthInfo, homeKitProperties);
        // The conversion runs inside the transaction because one-to-many collections load lazily
        // by default and need an open session. An empty table adds an empty list.
        homeKitService.addAccessories(transactionTemplate.execute(status -> Lists.newArrayList(homeKitAccessoryConfigRepository.findAll()).stream()
                .map(HomeKitServiceAutoConfiguration::toHomeKitAccessoryConfig)
                .map(HomeKitAccessoryProxy::newInstance)
                .collect(Collectors.toList())));
        return homeKitService;
    }

    /**
     * Registered in every data mode. It needs the bootstrap server to refresh pairing state after
     * a user is deleted.
     */
    @Bean
    public HomeKitUserService homeKitUserService(JalviRixHomeKitAuthInfo homeKitAuthInfo, HomeKitBootStrapServer homeKitBootStrapServer) {
        return new HomeKitUserServiceImpl(homeKitAuthInfo, homeKitBootStrapServer);
    }

    /**
     * 使用数据库时提供控制服务, 首次启动时写入 HAP-Java 支持的配件类型及其方法
     */
    @Bean
    @Conditional(HomeKitDataAutoConfiguration.DataBaseCondition.class)
    public HomeKitControlServiceImpl homeKitControlService(HomeKitAccessoryRepository homeKitAccessoryRepository, HomeKitBootStrapServer homeKitBootStrapServer,
                                                           HomeKitAccessoryMethodRepository homeKitAccessoryMethodRepository, HomeKitService homeKitService,
                                                           TransactionTemplate transactionTemplate) {
        // Seeds only when the accessory table is empty, so the metadata is written on the first
        // start only. On later starts the count is above zero and the step is skipped.
        if (homeKitAccessoryRepository.count() == 0) {
            // Runs in one transaction, so a failure during seeding writes no rows.
            transactionTemplate.executeWithoutResult(status -> saveHomeKitAccessoryMetadata(homeKitAccessoryRepository, homeKitAccessoryMethodRepository));
        }
        return new HomeKitControlServiceImpl(homeKitAccessoryRepository, homeKitBootStrapServer, homeKitAccessoryMethodRepository, homeKitService);
    }

    private static void saveHomeKitAccessoryMetadata(HomeKitAccessoryRepository homeKitAccessoryRepository,
                                                     HomeKitAccessoryMethodRepository homeKitAccessoryMethodRepository) {
        // The accept-all filter keeps Object in the scan results. By default Reflections leaves
        // Object out, and getSubTypesOf(Object.class) would then miss types whose direct supertype
        // is Object.
        new Reflections(HomekitAccessory.class.getPackageName(), Scanners.SubTypes.filterResultsBy(type -> true))
                .getSubTypesOf(Object.class).stream()
                .filter(clazz -> clazz.isInterface() && !HomekitAccessory.class.equals(clazz))
                .forEach(clazz -> {
                    HomeKitAccessoryEntity homeKitAccessory = new HomeKitAccessoryEntity();
                    homeKitAccessory.setClazz(clazz);
                    // An interface that extends HomekitAccessory becomes ACCESSORY, and any other
                    // interface becomes OPTIONAL_CHARACTERISTIC.
                    homeKitAccessory.setType(HomekitAccessory.class.isAssignableFrom(clazz) ? HomeKitAccessoryTypeEnum.ACCESSORY : HomeKitAccessoryTypeEnum.OPTIONAL_CHARACTERISTIC);
                    // Saved first so the method rows below can reference this row as their owner.
                    homeKitAccessoryRepository.save(homeKitAccessory);
                    // Only methods declared directly on the interface are stored. Inherited ones
                    // belong to the parent interface's row. Default methods are flagged.
                    homeKitAccessoryMethodRepository.saveAll(Arrays.stream(clazz.getDeclaredMethods())
                            .map(method -> HomeKitAccessoryMethodEntity.builder()
                                    .methodName(method.getName())
                                    .enhancedMethodName(CommonUtil.generateMethodString(method))
                                    .isDefault(method.isDefault())
                                    .homeKitAccessory(homeKitAccessory)
                                    .build())
                            .collect(Collectors.toList()));
                });
    }

    /**
     * Maps a config entity with its types and per-method settings onto the core model that the
     * proxy consumes.
     */
    private static HomeKitAccessoryConfig toHomeKitAccessoryConfig(HomeKitAccessoryConfigEntity entity) {
        return new HomeKitAccessoryConfig(entity.getId(), entity.getName(), entity.getSerialNumber(), entity.getModel(),
                entity.getManufacturer(), entity.getFirmwareRevision(),
                entity.getHomeKitAccessoryTypes().stream().map(typeEntity -> {
                    HomeKitAccessoryType homeKitAccessoryType = new HomeKitAccessoryType();
                    // The type interface comes from the linked metadata row.
                    homeKitAccessoryType.setTypeClass(typeEntity.getTypeClass().getClazz());
                    homeKitAccessoryType.setAccessoryTypeConfig(typeEntity.getAccessoryTypeConfig().stream().map(configEntity -> {
                        HomeKitAccessoryTypeConfig homeKitAccessoryTypeConfig = new HomeKitAccessoryTypeConfig();
                        // Copies the same-named properties, except method. The entity holds a
                        // method row there, but the model needs a reflected Method.
                        BeanUtils.copyProperties(configEntity, homeKitAccessoryTypeConfig, "method");
                        // Looks up by name only, since null parameter types match any signature.
                        // For overloaded names, the first match found wins. If nothing matches,
                        // the result is null.
                        homeKitAccessoryTypeConfig.setMethod(ReflectionUtils.findMethod(homeKitAccessoryType.getTypeClass(),
                                configEntity.getMethod().getMethodName(), (Class<?>[]) null));
                        return homeKitAccessoryTypeConfig;
                    }).collect(Collectors.toList()));
                    return homeKitAccessoryType;
                }).collect(Collectors.toList()));
    }
}
