package cn.jalvirix.homekit.core.starter.core.service;

import cn.jalvirix.homekit.core.starter.constants.HomeKitAccessoryTypeEnum;
import cn.jalvirix.homekit.core.starter.model.vo.HomeKitAccessoryDetailVo;
import cn.jalvirix.homekit.core.starter.model.vo.HomeKitAccessoryVo;
import cn.jalvirix.homekit.core.starter.model.vo.HomeKitDashBoardVo;
import cn.jalvirix.homekit.core.starter.model.vo.HomeKitQrCodeAndPinCodeVo;

import java.util.List;

/**
 * HomeKit服务操作根接口
 */
public interface HomeKitControlService {

    /**
     * 获取HomeKit配件列表
     *
     * @param type 类型
     * @return HomeKit配件列表
     */
    List<HomeKitAccessoryVo> getHomeKitList(HomeKitAccessoryTypeEnum type);

    /**
     * 根据配件Id获取具体信息
     *
     * @param id 配件Id
     * @return 具体配件信息
     */
    HomeKitAccessoryVo getHomeKitAccessory(Integer id);

    /**
     * 服务状态切换
     *
     * @param flag 状态(true:启动 false:关闭)
     * @return 执行是否成功
     */
    boolean homeKitServerSwitch(boolean flag);

    /**
     * 获取当前加载的配件列表
     *
     * @return 当前加载的配件信息列表
     */
    List<HomeKitAccessoryDetailVo> getCurrentLoadedHomeKitAccessories();

    /**
     * 获取方法列表
     *
     * @param id        配件ID
     * @param isDefault 是否默认
     * @return 方法列表
     */
    Object getHomeKitMethod(Integer id, boolean isDefault);

    /**
     * 根据配件ID和方法ID查询对应的方法实体
     *
     * @param homeKitId       配件ID
     * @param homeKitMethodId 方法ID
     * @param isDefault       是否为默认类型方法
     * @return 方法实体/响应信息
     */
    Object getHomeKitMethod(Integer homeKitId, Integer homeKitMethodId, Boolean isDefault);

    /**
     * 获取二维码信息和PIN码信息
     *
     * @return 二维码信息和PIN码信息
     */
    HomeKitQrCodeAndPinCodeVo getQrCodeAndPinCode();

    /**
     * 获取DashBoard展示的数量级数据等内容
     *
     * @return 数量级数据等内容
     */
    HomeKitDashBoardVo getDashBoardData();


    /**
     * 按类型返回配件数据
     *
     * @param type running(运行中的配件)/其他(未运行的配件)/null(全部已加载的配件)
     * @return 配件数据
     */
    List<HomeKitAccessoryDetailVo> getHomeKitAccessoryList(String type);

    /**
     * 将指定设备变为启动/停止指定服务
     *
     * @param optional true:启动指定服务  false:停止指定服务
     * @param id       Accessory Id
     * @return 执行是否成功
     */
    boolean accessoryOptional(boolean optional, Integer id);


    /**
     * 获取当前服务的状态
     *
     * @return 当前服务的状态
     */
    boolean getHomeKitServerStatus();

}
