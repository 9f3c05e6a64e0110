/*
 * Keeps the accessory list of the HomeKit service together with its auth info. The constructor
 * fills the list by scanning the configured package for HomekitAccessory implementations and
 * creating each one through its public no-arg constructor. Later add calls append to the same
 * list. Both add methods behave the same.
 */
package cn.jalvirix.homekit.core.starter.core.service.impl;

import cn.jalvirix.homekit.core.starter.core.auth.JalviRixHomeKitAuthInfo;
import cn.jalvirix.homekit.core.starter.core.service.HomeKitService;

import io.github.hapjava.accessories.HomekitAccessory;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;

/**
 * HomeKit 服务构造配件服务实现
 */
public class HomeKitServiceImpl implements HomeKitService {

    private final JalviRixHomeKitAuthInfo authInfo;

    private final String baseScanPackagePath;

    /**
     * A plain ArrayList that getAccessories returns directly. Callers see the live list and can
     * change it, and it is not synchronized.
     */
    private final List<HomekitAccessory> accessories = new ArrayList<>();

    public HomeKitServiceImpl(JalviRixHomeKitAuthInfo authInfo, String baseScanPackagePath) {
        this.authInfo = authInfo;
        this.baseScanPackagePath = baseScanPackagePath;
        // Called from the constructor, so baseScanPackagePath must be assigned before this line.
        this.generateBaseScanPackagePathAccessories(this.accessories);
    }

    @Override
    public JalviRixHomeKitAuthInfo getAuthInfo() {
        return authInfo;
    }

    @Override
    public List<HomekitAccessory> getAccessories() {
        return accessories;
    }

    @Override
    public void addAccessories(List<HomekitAccessory> accessories) {
        this.accessories.addAll(accessories);
    }

    @Override
    public void addDefaultAccessories(List<HomekitAccessory> accessories) {
        this.accessories.addAll(accessories);
    }

    /**
     * 扫描包路径下的配件类(非抽象, public 无参构造)并实例化
     *
     * @param accessories 配件列表
     */
    @Override
    @SneakyThrows
    public void generateBaseScanPackagePathAccessories(List<HomekitAccessory> accessories) {
        // With a null path the scan is skipped, and the list starts empty.
        if (baseScanPackagePath == null) {
            return;
        }
        // false turns off the default component filters, so only the assignable filter below
        // applies. The scanner still keeps only concrete, independent classes.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(HomekitAccessory.class));
        for (BeanDefinition beanDefinition : scanner.findCandidateComponents(baseScanPackagePath)) {
            // Through SneakyThrows, a missing or non-public no-arg constructor, or a constructor
            // that throws, propagates unchecked and aborts service construction.
            accessories.add((HomekitAccessory) Class.forName(beanDefinition.getBeanClassName()).getConstructor().newInstance());
        }
    }
}
