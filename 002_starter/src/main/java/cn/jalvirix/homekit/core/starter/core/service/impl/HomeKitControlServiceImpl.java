/*
 * Implements the control and web interfaces by combining two sources of data. Accessory and method
 * metadata come from the repositories and are copied into VOs. Server and per-accessory start and
 * stop are delegated to HomeKitBootStrapServer, whose loaded and running lists feed the accessory
 * views and the dashboard. Invalid requests give false, or a VO with id -1, instead of an
 * exception. The web methods at the end forward to their control counterparts.
 */
package cn.jalvirix.homekit.core.starter.core.service.impl;

import cn.jalvirix.homekit.core.starter.constants.HomeKitAccessoryTypeEnum;
import cn.jalvirix.homekit.core.starter.core.bootstrap.HomeKitBootStrapServer;
import cn.jalvirix.homekit.core.starter.core.service.HomeKitControlService;
import cn.jalvirix.homekit.core.starter.core.service.HomeKitService;
import cn.jalvirix.homekit.core.starter.core.service.WebHomeKitService;
import cn.jalvirix.homekit.core.starter.entity.metadata.HomeKitAccessoryEntity;
import cn.jalvirix.homekit.core.starter.entity.metadata.HomeKitAccessoryMethodEntity;
import cn.jalvirix.homekit.core.starter.model.vo.HomeKitAccessoryDetailVo;
import cn.jalvirix.homekit.core.starter.model.vo.HomeKitAccessoryMethodVo;
import cn.jalvirix.homekit.core.starter.model.vo.HomeKitAccessoryVo;
import cn.jalvirix.homekit.core.starter.model.vo.HomeKitDashBoardVo;
import cn.jalvirix.homekit.core.starter.model.vo.HomeKitQrCodeAndPinCodeVo;
import cn.jalvirix.homekit.core.starter.repository.HomeKitAccessoryMethodRepository;
import cn.jalvirix.homekit.core.starter.repository.HomeKitAccessoryRepository;

import com.google.common.collect.Lists;

import io.github.hapjava.accessories.HomekitAccessory;
import io.github.hapjava.server.HomekitAccessoryCategories;
import io.github.hapjava.server.HomekitAuthInfo;
import io.github.hapjava.server.impl.crypto.HAPSetupCodeUtils;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

/**
 * HomeKit服务操作实现类
 *
 */
@Service
public class HomeKitControlServiceImpl implements HomeKitControlService, WebHomeKitService {
    // Log
    private static final Logger log = LoggerFactory.getLogger(HomeKitControlServiceImpl.class);

    private final HomeKitBootStrapServer homeKitBootStrapServer;
    private final HomeKitAccessoryRepository homeKitAccessoryRepository;
    private final HomeKitAccessoryMethodRepository homeKitAccessoryMethodRepository;
    private final HomeKitService homeKitService;


    /**
     * 通过构造注入
     *
     * @param homeKitService                  HomeKitService
     * @param homeKitAccessoryRepository      HomeKitAccessoryRepository
     * @param homeKitBootStrapServer          HomeKitBootStrapServer
     * @param homeKitAccessoryMethodRepository HomeKitAccessoryMethodRepository
     */
    public HomeKitControlServiceImpl(HomeKitAccessoryRepository homeKitAccessoryRepository, HomeKitBootStrapServer homeKitBootStrapServer,
                                     HomeKitAccessoryMethodRepository homeKitAccessoryMethodRepository, HomeKitService homeKitService) {
        this.homeKitAccessoryRepository = homeKitAccessoryRepository;
        this.homeKitBootStrapServer = homeKitBootStrapServer;
        this.homeKitAccessoryMethodRepository = homeKitAccessoryMethodRepository;
        this.homeKitService = homeKitService;
    }

    /**
     * 获取HomeKit配件列表
     *
     * @param type 类型
     * @return HomeKit配件列表
     */
    @Override
    public List<HomeKitAccessoryVo> getHomeKitList(HomeKitAccessoryTypeEnum type) {
        // A null type lists every entity, and otherwise only those of that type are listed. orElse
        // takes a value, so findAll runs on every call. clazz and type are set by hand as the
        // class name and the enum text, after copyProperties has copied the remaining same-named
        // properties.
        return Lists.newArrayList(Optional.ofNullable(type)
                .<Iterable<HomeKitAccessoryEntity>>map(typeEnum -> homeKitAccessoryRepository.findByType(type))
                .orElse(homeKitAccessoryRepository.findAll())).stream()
                .map(item -> {
                    HomeKitAccessoryVo homeKitAccessoryVo = new HomeKitAccessoryVo();
                    BeanUtils.copyProperties(item, homeKitAccessoryVo);
                    homeKitAccessoryVo.setClazz(item.getClazz().getName());
                    homeKitAccessoryVo.setType(item.getType().toString());
                    return homeKitAccessoryVo;
                }).collect(Collectors.toList());
    }

    /**
     * 根据配件Id获取具体信息
     *
     * @param id 配件Id
     * @return 具体配件信息
     */
    @Override
    public HomeKitAccessoryVo getHomeKitAccessory(Integer id) {
        // An unknown id returns an otherwise empty VO with id -1 rather than null, and callers
        // tell the two cases apart by the id.
        HomeKitAccessoryVo homeKitAccessoryVo = new HomeKitAccessoryVo();
        HomeKitAccessoryEntity homeKitAccessoryEntity = homeKitAccessoryRepository.findById(id).orElse(null);
        if (homeKitAccessoryEntity == null) {
            homeKitAccessoryVo.setId(-1);
            return homeKitAccessoryVo;
        }
        BeanUtils.copyProperties(homeKitAccessoryEntity, homeKitAccessoryVo);
        homeKitAccessoryVo.setClazz(homeKitAccessoryEntity.getClazz().getName());
        homeKitAccessoryVo.setType(homeKitAccessoryEntity.getType().toString());
        return homeKitAccessoryVo;
    }

    /**
     * 服务状态切换
     *
     * @param flag boolean
     * @return 执行是否成功
     */
    @Override
    public boolean homeKitServerSwitch(boolean flag) {
        // Running with flag true returns false. Running with flag false stops the server and
        // returns true. Stopped with flag true starts it and returns true. Stopped with flag false
        // returns false.
        if (homeKitBootStrapServer.isRunning()) {
            if (flag) {
                log.warn("homeKit server is running,No need to run again");
                return false;
            }
            homeKitBootStrapServer.stopServer();
        } else {
            if (flag) {
                homeKitBootStrapServer.startServer();
            } else {
                log.warn("homeKit server is not running,No need to stop again");
                return false;
            }
        }
        return true;
    }

    /**
     * 获取当前加载的配件列表
     *
     * @return 当前加载的配件信息列表
     */
    @Override
    public List<HomeKitAccessoryDetailVo> getCurrentLoadedHomeKitAccessories() {
        // join is called directly on all five property futures. Every loaded accessory must
        // therefore return non-null futures here, unlike the null-guarded log in the bootstrap
        // class.
        return this.homeKitBootStrapServer.getCurrentLoadedHomeKitAccessories().stream()
                .map(accessory ->
                        HomeKitAccessoryDetailVo.builder()
                                .id(accessory.getId())
                                .name(accessory.getName().join())
                                .serialNumber(accessory.getSerialNumber().join())
                                .model(accessory.getModel().join())
                                .manufacturer(accessory.getManufacturer().join())
                                .firmwareRevision(accessory.getFirmwareRevision().join())
                                .build()
                ).collect(Collectors.toList());
    }

    /**
     * 获取方法列表
     *
     * @param id        配件ID
     * @param isDefault 是否默认
     * @return 方法列表
     */
    @Override
    public Object getHomeKitMethod(Integer id, boolean isDefault) {
        // Returns the method rows of the given accessory id, each copied into a VO, or an empty
        // list when it has none. isDefault does not affect the query.
        return homeKitAccessoryMethodRepository.findAllByHomeKitAccessory_Id(id).stream()
                .map(item -> {
                    HomeKitAccessoryMethodVo homeKitAccessoryMethodVo = new HomeKitAccessoryMethodVo();
                    BeanUtils.copyProperties(item, homeKitAccessoryMethodVo);
                    return homeKitAccessoryMethodVo;
                }).collect(Collectors.toList());
    }

    /**
     * 根据配件ID和方法ID查询对应的方法实体
     *
     * @param homeKitId       配件ID
     * @param homeKitMethodId 方法ID
     * @param isDefault       是否默认
     * @return 方法实体/响应信息
     */
    @Override
    public Object getHomeKitMethod(Integer homeKitId, Integer homeKitMethodId, Boolean isDefault) {
        // A missing pair of accessory id and method id yields a VO copied from a placeholder
        // entity with id -1.
        HomeKitAccessoryMethodEntity homeKitAccessoryMethodEntity = homeKitAccessoryMethodRepository.findOneByHomeKitAccessory_IdAndId(homeKitId, homeKitMethodId)
                .orElse(HomeKitAccessoryMethodEntity.builder().id(-1).build());
        HomeKitAccessoryMethodVo homeKitAccessoryMethodVo = new HomeKitAccessoryMethodVo();
        BeanUtils.copyProperties(homeKitAccessoryMethodEntity, homeKitAccessoryMethodVo);
        return homeKitAccessoryMethodVo;
    }

    /**
     * 获取二维码信息和PIN码信息
     *
     * @return 二维码信息和PIN码信息
     */
    @Override
    public HomeKitQrCodeAndPinCodeVo getQrCodeAndPinCode() {
        HomeKitQrCodeAndPinCodeVo homeKitQrCodeAndPinCodeVo = new HomeKitQrCodeAndPinCodeVo();
        HomekitAuthInfo authInfo = homeKitService.getAuthInfo();
        String pin = authInfo.getPin();
        // Dashes are stripped from the PIN before the setup URI is built with the setup id and the
        // bridge category. For example, 123-45-678 becomes 12345678, while the PIN is returned
        // with its dashes.
        homeKitQrCodeAndPinCodeVo.setQrCode(HAPSetupCodeUtils.getSetupURI(pin.replace("-", ""), authInfo.getSetupId(), HomekitAccessoryCategories.BRIDGES));
        homeKitQrCodeAndPinCodeVo.setPinCode(pin);
        return homeKitQrCodeAndPinCodeVo;
    }

    /**
     * 获取DashBoard展示的数量级数据等内容
     *
     * @return 数量级数据等内容
     */
    @Override
    public HomeKitDashBoardVo getDashBoardData() {
        // The two support counts come from repository metadata by type. The running, loaded and
        // user counts come from the live bridge and auth info, so they can differ from what is
        // stored.
        List<HomeKitAccessoryEntity> homeKitAccessoryEntities = Lists.newArrayList(homeKitAccessoryRepository.findAll());
        return HomeKitDashBoardVo.builder()
                .supportAccessoryCount(homeKitAccessoryEntities.stream().filter(item -> HomeKitAccessoryTypeEnum.ACCESSORY.equals(item.getType())).count())
                .supportOptionalCharacteristicCount(homeKitAccessoryEntities.stream().filter(item -> HomeKitAccessoryTypeEnum.OPTIONAL_CHARACTERISTIC.equals(item.getType())).count())
                .runningAccessoryCount((long) this.homeKitBootStrapServer.getCurrentRunningHomeKitAccessories().size())
                .accessoryCount((long) this.homeKitBootStrapServer.getCurrentLoadedHomeKitAccessories().size())
                .userCount((long) this.homeKitService.getAuthInfo().getUserList().size())
                .build();
    }

    /**
     * 按类型返回配件
     *
     * @param type running(运行中的配件)/其他(未运行的配件)/null(全部已加载的配件)
     * @return 配件列表
     */
    @Override
    public List<HomeKitAccessoryDetailVo> getHomeKitAccessoryList(String type) {
        // 已运行的配件
        List<HomekitAccessory> currentRunningHomeKitAccessories = this.homeKitBootStrapServer.getCurrentRunningHomeKitAccessories();
        // 已运行的配件 id 列表
        List<Integer> runningHomeKitAccessories = currentRunningHomeKitAccessories.stream()
                .map(HomekitAccessory::getId)
                .collect(Collectors.toList());
        // A null type returns all loaded accessories, "running" returns the running list, and any
        // other string returns loaded minus running. For example, loaded {2,3,4} and running {2,3}
        // with type "idle" gives [4] with status false.
        return Optional.ofNullable(type)
                .map(statusType -> {
                    if ("running".equals(statusType)) {
                        return currentRunningHomeKitAccessories;
                    }
                    // 其他
                    return this.homeKitBootStrapServer.getCurrentLoadedHomeKitAccessories().stream()
                            .filter(item -> !runningHomeKitAccessories.contains(item.getId()))
                            .collect(Collectors.toList());
                }).orElseGet(this.homeKitBootStrapServer::getCurrentLoadedHomeKitAccessories).stream()
                .map(item -> HomeKitAccessoryDetailVo.builder()
                        .id(item.getId())
                        .name(item.getName().join())
                        .serialNumber(item.getSerialNumber().join())
                        .model(item.getModel().join())
                        .manufacturer(item.getManufacturer().join())
                        .firmwareRevision(item.getFirmwareRevision().join())
                        .status(runningHomeKitAccessories.contains(item.getId()))
                        .build()
                ).collect(Collectors.toList());
    }

    /**
     * 将指定设备变为启动/停止指定服务
     *
     * @param optional true:启动指定服务  false:停止指定服务
     * @param id       Accessory Id
     * @return 执行是否成功
     */
    @Override
    public boolean accessoryOptional(boolean optional, Integer id) {
        // Changes are refused while the server is stopped and for ids that are not loaded.
        // Starting fails if the accessory is already running. Stopping fails if it is not running
        // or if it is the only running one, so the bridge keeps at least one accessory. For
        // example, running {2} and stopping 2 returns false, while running {2,3} and stopping 2
        // leaves {3} and returns true.
        if (this.homeKitBootStrapServer.isRunning()) {
            // 已加载的配件
            List<Integer> loadedHomeKitAccessoriesId = this.homeKitBootStrapServer.getCurrentLoadedHomeKitAccessories()
                    .stream().map(HomekitAccessory::getId).collect(Collectors.toList());
            if (loadedHomeKitAccessoriesId.contains(id)) {
                List<Integer> currentRunningHomeKitAccessoriesId = this.homeKitBootStrapServer.getCurrentRunningHomeKitAccessories()
                        .stream().map(HomekitAccessory::getId).collect(Collectors.toList());
                if (optional) {
                    // 1. 启动当前指定的配件服务
                    if (currentRunningHomeKitAccessoriesId.contains(id)) {
                        return false;
                    }
                    this.homeKitBootStrapServer.startAccessory(id);
                    return true;
                } else {
                    // 2.停止当前指定的服务
                    if (currentRunningHomeKitAccessoriesId.contains(id)) {
                        if (currentRunningHomeKitAccessoriesId.size() == 1) {
                            return false;
                        }
                        this.homeKitBootStrapServer.stopAccessory(id);
                        return true;
                    }
                    return false;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * 获取当前服务的状态
     *
     * @return 当前服务的状态
     */
    @Override
    public boolean getHomeKitServerStatus() {
        return this.homeKitBootStrapServer.isRunning();
    }

    @Override
    public List<HomeKitAccessoryVo> getHomeKitList() {
        // With a null type the list covers every stored accessory type.
        return getHomeKitList(null);
    }

    @Override
    public HomeKitAccessoryVo getHomeKit(Integer id) {
        // Same result as getHomeKitAccessory, including the id -1 VO for an unknown id.
        return getHomeKitAccessory(id);
    }
}
