package cn.jalvirix.homekit.core.starter.core.service;

import cn.jalvirix.homekit.core.starter.model.vo.HomeKitUserVo;

import java.util.List;

/**
 * HomeKit 用户服务
 */
public interface HomeKitUserService {

    /**
     * 判断是否有已配对的用户
     *
     * @return true 用户存在
     */
    boolean hasUser();

    /**
     * 获取所有的用户列表
     *
     * @return 用户列表
     */
    List<HomeKitUserVo> getUserList();


    /**
     * 根据用户名删除该用户的鉴定信息
     *
     * @param username 用户名
     * @return 执行是否成功
     */
    boolean deleteUser(String username);

    /**
     * 判断用户是否存在
     *
     * @param username 用户名
     * @return true: 存在 false: 不存在
     */
    boolean hasUser(String username);
}
