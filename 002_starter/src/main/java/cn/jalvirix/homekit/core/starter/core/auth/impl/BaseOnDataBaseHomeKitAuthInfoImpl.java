/*
 * Keeps HomeKit pairing state in repositories. The server identity (PIN, MAC, salt, private key
 * and setup ID) is restored from the auth-info record with id 1, or generated fresh when that
 * record is missing, and is written back once during construction. Paired users live in the user
 * repository and are looked up by user name. createUser and removeUser look the user up before
 * saving or deleting, so a duplicate name or an unknown name only logs a warning. hasUser(String)
 * builds on getUserPublicKey, which returns an empty array for an unknown name.
 */
package cn.jalvirix.homekit.core.starter.core.auth.impl;

import cn.jalvirix.homekit.core.starter.core.auth.JalviRixHomeKitAuthInfo;
import cn.jalvirix.homekit.core.starter.entity.HomeKitAuthInfoEntity;
import cn.jalvirix.homekit.core.starter.entity.HomeKitUserEntity;
import cn.jalvirix.homekit.core.starter.model.vo.HomeKitUserVo;
import cn.jalvirix.homekit.core.starter.repository.HomeKitAuthInfoRepository;
import cn.jalvirix.homekit.core.starter.repository.HomeKitUserRepository;

import com.google.common.collect.Lists;

import io.github.hapjava.server.impl.HomekitServer;
import io.github.hapjava.server.impl.HomekitUtils;
import io.github.hapjava.server.impl.crypto.HAPSetupCodeUtils;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description HomekitAuthInfoImpl 基于数据库的实现
 **/
public class BaseOnDataBaseHomeKitAuthInfoImpl implements JalviRixHomeKitAuthInfo {

    private final static Logger log = LoggerFactory.getLogger(BaseOnDataBaseHomeKitAuthInfoImpl.class);

    private final HomeKitUserRepository homeKitUserRepository;
    /**
     * Loaded or generated once in the constructor. The five identity getters all read from this
     * one entity, so their values stay fixed for the object's lifetime.
     */
    private final HomeKitAuthInfoEntity homeKitAuthInfo;

    public BaseOnDataBaseHomeKitAuthInfoImpl(HomeKitAuthInfoRepository homeKitAuthInfoRepository,
                                             HomeKitUserRepository homeKitUserRepository) {
        this.homeKitUserRepository = homeKitUserRepository;

        // 尝试恢复（如果没有则生成）
        homeKitAuthInfo = homeKitAuthInfoRepository.findById(1).orElseGet(() -> {
            // If generating any of these values fails, the error is rethrown as an
            // IllegalArgumentException, so construction stops instead of leaving the identity
            // unset.
            try {
                return new HomeKitAuthInfoEntity(HomekitServer.generatePin(),
                        HomekitServer.generateMac(),
                        HomekitServer.generateSalt(),
                        HomekitUtils.generateKey(),
                        HAPSetupCodeUtils.generateSetupId());
            } catch (InvalidAlgorithmParameterException e) {
                log.error("generate HomeKitAuthInfo error");
                throw new IllegalArgumentException("generate HomeKitAuthInfo error", e);
            }
        });

        // 更新数据
        homeKitAuthInfoRepository.update(homeKitAuthInfo);
        // Runs after the update, so the PIN logged at each start is the stored one, whether it was
        // restored or newly generated.
        log.info("The PIN for pairing is {}", homeKitAuthInfo.getPin());
    }

    @Override
    public String getPin() {
        return homeKitAuthInfo.getPin();
    }

    @Override
    public String getMac() {
        return homeKitAuthInfo.getMac();
    }

    @Override
    public BigInteger getSalt() {
        return homeKitAuthInfo.getSalt();
    }

    @Override
    public byte[] getPrivateKey() {
        return homeKitAuthInfo.getPrivateKey();
    }

    @Override
    public String getSetupId() {
        return homeKitAuthInfo.getSetupId();
    }

    @Override
    public void createUser(String username, byte[] publicKey) {
        // 根据用户名从数据库中获取
        Optional<HomeKitUserEntity> homeKitUser = homeKitUserRepository.findByUserName(username);
        // 如果没有则创建用户
        if (!homeKitUser.isPresent()) {
            // Only a name that is not yet stored gets saved, so an existing user's public key
            // stays unchanged even if a different key is passed.
            homeKitUserRepository.save(new HomeKitUserEntity(username, publicKey));
            log.info("Added user for {}", username);
        } else {
            log.warn("Already have an user for {}", username);
        }
    }

    @Override
    public void removeUser(String username) {
        // 获取需要删除的用户
        Optional<HomeKitUserEntity> homeKitUser = homeKitUserRepository.findByUserName(username);
        // 如果存在则移除
        if (homeKitUser.isPresent()) {
            log.info("Removed user for {}", username);
            // The entity found by the lookup is deleted, so an unknown name never reaches the
            // repository's delete.
            homeKitUserRepository.delete(homeKitUser.get());
        } else {
            log.warn("the user {} not found", username);
        }
    }

    @Override
    public byte[] getUserPublicKey(String username) {
        // A missing user maps to a zero-length array rather than null. hasUser(String) reads that
        // empty array as "not found".
        return homeKitUserRepository.findByUserName(username)
                .map(HomeKitUserEntity::getPublicKey)
                // 找不到用户时返回空数组
                .orElseGet(() -> {
                    log.warn("the user with name {} is not found", username);
                    return new byte[0];
                });
    }

    @Override
    public boolean hasUser() {
        // Returns true as soon as one user row exists in the repository, and false when the count
        // is zero.
        return homeKitUserRepository.count() > 0;
    }

    @Override
    public List<HomeKitUserVo> getUserList() {
        // The repository's result is copied into a list so it can be streamed. Each entity becomes
        // a view carrying its id, name and public key.
        return Lists.newArrayList(homeKitUserRepository.findAll()).stream()
                .map(user -> HomeKitUserVo.builder()
                        .id(user.getId())
                        .name(user.getUserName())
                        .publicKey(user.getPublicKey())
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * 重写底层的方法确定用户是否存在
     * 应用于服务端时可以防止用户配对
     *
     * @param userName 用户信息
     * @return true, 如果有该用户
     */
    @Override
    public boolean hasUser(String userName) {
        // A user counts as present only when its stored key has a non-zero length. For a missing
        // name, the warning in getUserPublicKey is also logged on every call.
        return getUserPublicKey(userName).length != 0;
    }

    /**
     * Takes an identity entity that is already built and skips the lookup, generation and
     * repository update that the other constructor performs.
     */
    public BaseOnDataBaseHomeKitAuthInfoImpl(HomeKitUserRepository homeKitUserRepository, HomeKitAuthInfoEntity homeKitAuthInfo) {
        this.homeKitUserRepository = homeKitUserRepository;
        this.homeKitAuthInfo = homeKitAuthInfo;
    }
}
