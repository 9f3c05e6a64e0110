package cn.jalvirix.homekit.core.starter.core.auth;

import cn.jalvirix.homekit.core.starter.model.vo.HomeKitUserVo;

import io.github.hapjava.server.HomekitAuthInfo;

import java.io.Serializable;
import java.util.List;

/**
 * @description 添加了获取配置的 {@link #hasUser(String)} 方法
 * 用于在进行连接时确定有没有对应的连接能力
 **/
public interface JalviRixHomeKitAuthInfo extends HomekitAuthInfo, Serializable {

    /**
     * 获取现有的用户信息
     * 有关用户信息请看
     * {@link HomeKitUserVo}
     *
     * @return List<HomeKitUserVo>
     */
    List<HomeKitUserVo> getUserList();

    /**
     * 判断该用户是否有权限
     *
     * @param username 用户名
     * @return true, 如果有该用户
     */
    boolean hasUser(String username);

}
