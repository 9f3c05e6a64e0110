package cn.jalvirix.homekit.core.starter.core.service;

import cn.jalvirix.homekit.core.starter.model.vo.HomeKitAccessoryVo;

import java.util.List;

/**
 * WebHomeKit接口
 *
 */
public interface WebHomeKitService {

    /**
     * 获取HomeKit列表信息
     *
     * @return 配件信息
     */
    List<HomeKitAccessoryVo> getHomeKitList();

    /**
     * 获取HomeKit配件信息
     *
     * @param id 配件id
     * @return 配件信息
     */
    HomeKitAccessoryVo getHomeKit(Integer id);
}
