/*
 * Runs a HAP-Java bridge as a Spring bean and keeps track of which accessories are exposed on it.
 * On startup it builds a HomekitRoot from the configured address, port and bridge metadata plus
 * the auth info from HomeKitService, and adds every scanned accessory to it. If auto start is set
 * it starts the bridge, then it prints the pairing QR code. Two id-keyed maps are kept:
 * accessoryCache holds every loaded accessory, and currentRunningHomeKitAccessoriesCache holds the
 * subset currently added to the bridge. startAccessory and stopAccessory move ids into and out of
 * that subset, and startServer rebuilds the bridge from it. Every other method relies on
 * afterPropertiesSet having created the root and both maps.
 */
package cn.jalvirix.homekit.core.starter.core.bootstrap;

import cn.jalvirix.homekit.core.starter.autoconfig.HomeKitDataAutoConfiguration;
import cn.jalvirix.homekit.core.starter.autoconfig.HomeKitServiceAutoConfiguration;
import cn.jalvirix.homekit.core.starter.autoconfig.properties.HomeKitProperties;
import cn.jalvirix.homekit.core.starter.core.service.HomeKitService;
import cn.jalvirix.homekit.core.starter.util.common.QrToConsole;

import com.google.common.collect.Maps;

import io.github.hapjava.accessories.HomekitAccessory;
import io.github.hapjava.server.HomekitAccessoryCategories;
import io.github.hapjava.server.impl.HomekitRoot;
import io.github.hapjava.server.impl.HomekitServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Service;

/**
 * 配置HomeKit底层服务
 */

@Service
@Configuration
@AutoConfigureAfter(value = {
        HomeKitDataAutoConfiguration.class,
        HomeKitServiceAutoConfiguration.class
})
public class HomeKitBootStrapServer implements InitializingBean, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(HomeKitBootStrapServer.class);

    /**
     * HomeKit配置信息
     */
    private final HomeKitProperties homeKitProperties;

    private final HomeKitService homeKitService;

    // Volatile so that isRunning sees the latest value without locking. Writes happen in
    // afterPropertiesSet and in the synchronized startServer and stopServer.
    private volatile boolean running = false;

    /**
     * homekit 中的"桥接设备"
     */
    private HomekitRoot homekitRoot;
    /**
     * 当前已加载的 {@link HomekitAccessory}
     */
    private Map<Integer, HomekitAccessory> accessoryCache;

    /**
     * 当前正在运行(已被映射)的 {@link HomekitAccessory}
     */
    private Map<Integer, HomekitAccessory> currentRunningHomeKitAccessoriesCache;

    // Logged in place of any optional accessory property whose future is null.
    private static final String UN_SET = "unset";

    public HomeKitBootStrapServer(HomeKitProperties homeKitProperties, HomeKitService homeKitService) {
        this.homeKitProperties = homeKitProperties;
        this.homeKitService = homeKitService;
    }

    // releaseAllAccessories empties the running map first. The removal loop in stopServer
    // therefore finds nothing, and only the bridge stop takes effect.
    @Override
    public void destroy() {
        // 释放数据
        this.releaseAllAccessories();
        this.stopServer();
    }

    /**
     * 创建homekit服务、自动扫描注册设备、绑定设备
     */
    @Override
    public void afterPropertiesSet() throws IOException {
        // The bridge is always created, but it is started here only when auto start is enabled.
        // Otherwise running stays false and a later startServer builds a fresh root.
        log.debug("generate HomeKit Server to Stand by");
        // 1.创建HomeKit服务
        // 根据配置选择绑定的IP地址，默认绑定本地 Address
        this.homekitRoot = new HomekitServer(this.getInetAddress(),
                this.homeKitProperties.getPort()).
                createBridge(homeKitService.getAuthInfo(),
                        this.homeKitProperties.getLabel(),
                        HomekitAccessoryCategories.BRIDGES,
                        this.homeKitProperties.getManufacturer(),
                        this.homeKitProperties.getModel(),
                        this.homeKitProperties.getSerialNumber(),
                        this.homeKitProperties.getFirmwareRevision(),
                        this.homeKitProperties.getHardwareRevision());

        // 2.扫描设备、检测设备正确性
        this.autoScanCheckAndAddAccessories();


        // 3.启动配置：
        currentRunningHomeKitAccessoriesCache = Maps.newHashMap(accessoryCache);
        // The running map starts as a copy of every loaded accessory, because cacheToAccessory has
        // already added them all to the root. Without auto start they are counted as running even
        // though the bridge is not started.
        if (this.homeKitProperties.isAutoStart()) {
            log.debug("auto starting homeKit Server");
            // running is set only after start returns, so an exception from start leaves the flag
            // false.
            homekitRoot.start();
            running = true;
            log.debug("homeKit Server is running now");
        }

        // 4.输出二维码
        QrToConsole.printQr(homeKitService.getAuthInfo());
    }

    /**
     * 获取 {@link InetAddress} - 若无法从配置中获取 则默认为本地地址 若无法解析对应地址 则抛出异常
     *
     * @return {@link InetAddress}
     */
    public InetAddress getInetAddress() {
        // A null ipAddress falls back to the local host address. A name that cannot be resolved on
        // either path becomes an IllegalArgumentException without the cause, which aborts
        // afterPropertiesSet or startServer.
        return Optional.ofNullable(this.homeKitProperties.getIpAddress())
                .map(ipAddress -> {
                    try {
                        return InetAddress.getByName(ipAddress);
                    } catch (UnknownHostException e) {
                        throw new IllegalArgumentException();
                    }
                })
                .orElseGet(() -> {
                    try {
                        return InetAddress.getLocalHost();
                    } catch (UnknownHostException e) {
                        throw new IllegalArgumentException();
                    }
                });
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * 启动服务(仅当服务停止时有效,每次启动都会重新创建 {@link HomekitRoot})
     */
    @SneakyThrows
    public synchronized void startServer() {
        // Does nothing but log a warning when the bridge is already running. isRunning is
        // therefore not the only guard.
        if (!running) {
            log.debug("starting HomeKit server");

            // A new root is built on each start, and only the accessories in the running map are
            // re-added to it. An accessory stopped one by one stays off after a restart, and one
            // that is running comes back.
            this.homekitRoot = new HomekitServer(this.getInetAddress(), this.homeKitProperties.getPort()).
                    createBridge(homeKitService.getAuthInfo(),
                            this.homeKitProperties.getLabel(),
                            HomekitAccessoryCategories.BRIDGES,
                            this.homeKitProperties.getManufacturer(),
                            this.homeKitProperties.getModel(),
                            this.homeKitProperties.getSerialNumber(),
                            this.homeKitProperties.getFirmwareRevision(),
                            this.homeKitProperties.getHardwareRevision());
            // 更新缓存映射
            this.currentRunningHomeKitAccessoriesCache.values().forEach(homekitRoot::addAccessory);
            this.currentRunningHomeKitAccessoriesCache.values().forEach(HomeKitBootStrapServer::printAccessoryLog);

            // The start exception is rethrown unchecked through @SneakyThrows, so callers see it
            // without a throws clause.
            homekitRoot.start();
            // 重新输出二维码
            QrToConsole.printQr(homeKitService.getAuthInfo());

            running = true;
            log.debug("HomeKit server started successful");
        } else {
            log.warn("homeKit is running now ,can not restart");
        }
    }

    /**
     * 刷新 authInfo
     */
    @SneakyThrows
    public void refreshAuthInfo() {
        // Acts on whichever root is current and is not synchronized with startServer, which
        // replaces that root.
        this.homekitRoot.refreshAuthInfo();
    }

    /**
     * 停止服务
     */
    public synchronized void stopServer() {
        // 清除全部设备
        this.currentRunningHomeKitAccessoriesCache.values().forEach(accessory -> this.homekitRoot.removeAccessory(accessory));
        // Accessories are removed from the root but kept in the running map, so the next
        // startServer restores the same set.
        log.debug("stopping HomeKit server");
        homekitRoot.stop();
        running = false;
        log.debug("HomeKit server stopped successful now");
    }

    /**
     * 获取当前加载的"设备"
     */
    public List<HomekitAccessory> getCurrentLoadedHomeKitAccessories() {
        // Returns a snapshot, so callers cannot change the cache and later loads or stops do not
        // show in a list already returned.
        return Collections.unmodifiableList(new ArrayList<>(this.accessoryCache.values()));
    }

    /**
     * 获取当前正在运行(已被映射)的"设备"
     */
    public List<HomekitAccessory> getCurrentRunningHomeKitAccessories() {
        // Same snapshot rule as the loaded list, taken from the running map.
        return Collections.unmodifiableList(new ArrayList<>(this.currentRunningHomeKitAccessoriesCache.values()));
    }

    /**
     * 自动扫描设备
     */
    @SuppressWarnings("Convert2MethodRef")
    private void autoScanCheckAndAddAccessories() {
        // Accessories are sorted by id, and any with id 1 is dropped with a warning, since HAP
        // uses accessory id 1 for the bridge itself. Two accessories with the same id make the
        // toMap collector in cacheToAccessory throw IllegalStateException, which fails startup.
        List<HomekitAccessory> homekitAccessories = homeKitService.getAccessories().stream()
                .sorted(Comparator.comparing(HomekitAccessory::getId))
                .filter(accessory -> {
                    if (accessory.getId() == 1) {
                        // id 为 1 的配件不予加载
                        log.warn("accessory [{}] has a warn id number 1", accessory);
                        return false;
                    }
                    return true;
                })
                .collect(Collectors.toList());
        // 先存入缓存
        this.cacheToAccessory(homekitAccessories);
    }

    /**
     * print accessory log info
     *
     * @param accessory accessory
     */
    private static void printAccessoryLog(HomekitAccessory accessory) {
        // join blocks until each future completes. The name future is joined directly and so must
        // be non-null, while the other four fall back to UN_SET when null.
        log.info("add accessory [Id:{},Name:{},SerialNumber:{},Model:{},Manufacturer:{},FirmwareRevision:{}]",
                accessory.getId(),
                accessory.getName().join(),
                Optional.ofNullable(accessory.getSerialNumber())
                        .map(CompletableFuture::join)
                        .orElse(UN_SET),
                Optional.ofNullable(accessory.getModel())
                        .map(CompletableFuture::join)
                        .orElse(UN_SET),
                Optional.ofNullable(accessory.getManufacturer())
                        .map(CompletableFuture::join)
                        .orElse(UN_SET),
                Optional.ofNullable(accessory.getFirmwareRevision())
                        .map(CompletableFuture::join)
                        .orElse(UN_SET)
        );
    }

    /**
     * 释放全部配件
     */
    private void releaseAllAccessories() {
        // The running entries are removed from the root before both maps are cleared. After this,
        // start and stop find no accessories to add or remove.
        this.currentRunningHomeKitAccessoriesCache.values().forEach(accessory -> this.homekitRoot.removeAccessory(accessory));
        this.currentRunningHomeKitAccessoriesCache.clear();
        this.accessoryCache.clear();
    }

    /**
     * 缓存到"设备"体系中
     *
     * @param homekitAccessories 服务内置的HomeKit配件
     */
    private void cacheToAccessory(List<HomekitAccessory> homekitAccessories) {
        // 先存入缓存
        this.accessoryCache = homekitAccessories.stream()
                .collect(Collectors.toMap(HomekitAccessory::getId, x -> x));
        // 输出日志
        this.accessoryCache.values().forEach(HomeKitBootStrapServer::printAccessoryLog);
        // 全部配件加载进服务
        this.accessoryCache.values().forEach(homekitRoot::addAccessory);
    }

    /**
     * 启动(映射)指定的Accessory
     *
     * @param id accessory Id
     */
    public void startAccessory(Integer id) {
        // The accessory is taken from the loaded map, so the id must be loaded. accessoryOptional
        // checks that the id is loaded and not yet running before it calls this.
        final var homekitAccessory = this.accessoryCache.get(id);
        this.homekitRoot.addAccessory(homekitAccessory);
        this.currentRunningHomeKitAccessoriesCache.put(id, homekitAccessory);
    }


    /**
     * 停止(映射)指定的Accessory
     *
     * @param id accessory Id
     */
    public void stopAccessory(Integer id) {
        // The id should be in the running map. accessoryOptional checks this and also refuses to
        // stop the last running accessory.
        final var homekitAccessory = this.currentRunningHomeKitAccessoriesCache.get(id);
        this.homekitRoot.removeAccessory(homekitAccessory);
        this.currentRunningHomeKitAccessoriesCache.remove(id);
    }
}
