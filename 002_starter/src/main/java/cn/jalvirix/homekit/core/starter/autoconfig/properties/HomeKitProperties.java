/*
 * Binds the bridge settings from configuration under the prefix built with Constant.HOME_KIT. The
 * bridge identity and port all have defaults.
 */
package cn.jalvirix.homekit.core.starter.autoconfig.properties;

import cn.jalvirix.homekit.core.starter.constants.Constant;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * HomeKit 桥接设备配置, 数据源类型见 jalvirix.homekit.datasource.type
 */
@Data
@ConfigurationProperties(prefix = "jalvirix" + Constant.HOME_KIT)
public class HomeKitProperties {

    /**
     * 绑定的 IP 地址, 为空时使用本机地址
     */
    private String ipAddress;

    /**
     * Port the bridge listens on. The default is 9123.
     */
    private int port = 9123;

    private String label = "JalviRix HomeKit Bridge";

    private String manufacturer = "JalviRix";

    private String model = "HomeKit Bridge";

    /**
     * The default is the same for every install unless it is configured.
     */
    private String serialNumber = "0000001";

    private String firmwareRevision = "1.0.0";

    private String hardwareRevision = "1.0.0";

    /**
     * 启动时是否自动启动 HomeKit 服务
     */
    private boolean autoStart = true;

    /**
     * 扫描配件类(public, 无参构造)的包路径
     */
    private String baseScanPackagePath;
}
