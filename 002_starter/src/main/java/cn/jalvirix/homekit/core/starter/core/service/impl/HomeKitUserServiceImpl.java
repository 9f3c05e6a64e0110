/*
 * Handles user operations by delegating to the auth info. Deleting a user also asks the bootstrap
 * server to refresh its auth info.
 */
package cn.jalvirix.homekit.core.starter.core.service.impl;

import cn.jalvirix.homekit.core.starter.core.auth.JalviRixHomeKitAuthInfo;
import cn.jalvirix.homekit.core.starter.core.bootstrap.HomeKitBootStrapServer;
import cn.jalvirix.homekit.core.starter.core.service.HomeKitUserService;
import cn.jalvirix.homekit.core.starter.model.vo.HomeKitUserVo;

import java.util.List;

/**
 * HomeKit 用户服务实现, 基于当前使用的 {@link JalviRixHomeKitAuthInfo}
 */
public class HomeKitUserServiceImpl implements HomeKitUserService {

    private final JalviRixHomeKitAuthInfo authInfo;

    private final HomeKitBootStrapServer homeKitBootStrapServer;

    public HomeKitUserServiceImpl(JalviRixHomeKitAuthInfo authInfo, HomeKitBootStrapServer homeKitBootStrapServer) {
        this.authInfo = authInfo;
        this.homeKitBootStrapServer = homeKitBootStrapServer;
    }

    @Override
    public boolean hasUser() {
        return authInfo.hasUser();
    }

    @Override
    public List<HomeKitUserVo> getUserList() {
        return authInfo.getUserList();
    }

    /**
     * 删除用户后刷新桥接设备的广播(配对状态)
     */
    @Override
    public boolean deleteUser(String username) {
        // An unknown user returns false without changing anything or refreshing.
        if (!authInfo.hasUser(username)) {
            return false;
        }
        authInfo.removeUser(username);
        // Runs after the removal, so the refresh sees the updated users.
        homeKitBootStrapServer.refreshAuthInfo();
        return true;
    }

    @Override
    public boolean hasUser(String username) {
        return authInfo.hasUser(username);
    }
}
