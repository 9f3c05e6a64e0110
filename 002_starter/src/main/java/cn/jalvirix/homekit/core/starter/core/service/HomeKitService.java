package cn.jalvirix.homekit.core.starter.core.service;

import cn.jalvirix.homekit.core.starter.core.auth.JalviRixHomeKitAuthInfo;

import io.github.hapjava.accessories.HomekitAccessory;

import java.util.List;

/**
 * HomeKit 服务构造配件服务接口
 */
public interface HomeKitService {
    /**
     * 获取 AuthInfo 信息
     *
     * @return AuthInfo
     */
    JalviRixHomeKitAuthInfo getAuthInfo();

    /**
     * 获取配件列表
     *
     * @return HomeKit ACC 设备
     */
    List<HomekitAccessory> getAccessories();

    // -----------------------------功能性API--------------------------------------------------

    /**
     * 添加额外的Accessories
     *
     * @param accessories 配件列表
     */
    void addAccessories(List<HomekitAccessory> accessories);

    /**
     * 添加默认的配件列表
     *
     * @param accessories 配件列表
     */
    void addDefaultAccessories(List<HomekitAccessory> accessories);

    /**
     * 扫描对应的配件
     *
     * @param accessories 配件列表
     */
    void generateBaseScanPackagePathAccessories(List<HomekitAccessory> accessories);

}
