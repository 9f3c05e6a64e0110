/*
 * Keeps the HomeKit accessory's pairing credentials (PIN, MAC, salt, private key and setup id) in
 * one record from an auth-info repository, and keeps paired users and their public keys in a user
 * repository. The repository-based constructor looks up record 1, generates a new record only when
 * none is found, and passes the record to update before logging the PIN. The other constructor
 * takes a record the caller has already loaded and does no lookup or write. The credential getters
 * read only that held record. Every user method queries the user repository again, so no user
 * state is cached in this object.
 */
package cn.jalvirix.homekit.core.starter.core.auth;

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
 * 基于数据库实现的 HomeKitAuthInfo
 */
public class BaseOnDataBaseHomeKitAuthInfo implements JalviRixHomeKitAuthInfo {

    private static final Logger log = LoggerFactory.getLogger(BaseOnDataBaseHomeKitAuthInfo.class);

    private final HomeKitUserRepository homeKitUserRepository;

    private final HomeKitAuthInfoEntity homeKitAuthInfo;

    /**
     * 根据数据库初始化/创建用户信息
     *
     * @param homeKitAuthInfoRepository 数据库实现
     */
    public BaseOnDataBaseHomeKitAuthInfo(HomeKitAuthInfoRepository homeKitAuthInfoRepository, HomeKitUserRepository homeKitUserRepository) {
        this.homeKitUserRepository = homeKitUserRepository;
        // Record id 1 is the single credential row. orElseGet runs generation only when the lookup
        // comes back empty, so an existing PIN and key stay the same across restarts.
        this.homeKitAuthInfo = homeKitAuthInfoRepository.findById(1).orElseGet(() -> {
            try {
                return new HomeKitAuthInfoEntity(HomekitServer.generatePin(),
                        HomekitServer.generateMac(),
                        HomekitServer.generateSalt(),
                        HomekitUtils.generateKey(),
                        HAPSetupCodeUtils.generateSetupId());
            } catch (InvalidAlgorithmParameterException e) {
                log.error("generate HomeKitAuthInfo error");
                // The checked exception is wrapped so that it can leave the lambda. Construction
                // then fails and no record is written.
                throw new IllegalArgumentException("generate HomeKitAuthInfo error", e);
            }
        });
        // The record goes to update whether it was just loaded or just generated.
        homeKitAuthInfoRepository.update(homeKitAuthInfo);
        log.info("The PIN for pairing is {}", homeKitAuthInfo.getPin());
    }

    /**
     * The caller supplies the record, so nothing is looked up, generated or written here.
     */
    public BaseOnDataBaseHomeKitAuthInfo(HomeKitUserRepository homeKitUserRepository, HomeKitAuthInfoEntity homeKitAuthInfo) {
        this.homeKitUserRepository = homeKitUserRepository;
        this.homeKitAuthInfo = homeKitAuthInfo;
    }

    @Override
    public String getPin() {
        return homeKitAuthInfo.getPin();
    }

    public String getMac() {
        return homeKitAuthInfo.getMac();
    }

    public BigInteger getSalt() {
        return homeKitAuthInfo.getSalt();
    }

    public byte[] getPrivateKey() {
        return homeKitAuthInfo.getPrivateKey();
    }

    @Override
    public String getSetupId() {
        return homeKitAuthInfo.getSetupId();
    }

    /**
     * If the name already exists, the stored key is kept and the new publicKey is dropped; the
     * only effect is a warning.
     */
    public void createUser(String userName, byte[] publicKey) {
        Optional<HomeKitUserEntity> homeKitUser = homeKitUserRepository.findByUserName(userName);
        if (!homeKitUser.isPresent()) {
            homeKitUserRepository.save(new HomeKitUserEntity(userName, publicKey));
            log.info("Added user for {}", userName);
        } else {
            log.warn("Already have an user for {}", userName);
        }
    }

    @Override
    public void removeUser(String userName) {
        Optional<HomeKitUserEntity> homeKitUser = homeKitUserRepository.findByUserName(userName);
        if (homeKitUser.isPresent()) {
            log.info("Removed user for {}", userName);
            // The entity returned by the lookup is deleted. An unknown name only logs a warning
            // and does not throw.
            homeKitUserRepository.delete(homeKitUser.get());
        } else {
            log.warn("the user {} not found", userName);
        }
    }

    /**
     * An unknown user gives an empty array instead of null. hasUser(String) depends on this, so a
     * stored key of length zero also reads as a missing user.
     */
    public byte[] getUserPublicKey(String userName) {
        return homeKitUserRepository.findByUserName(userName)
                .map(HomeKitUserEntity::getPublicKey)
                .orElseGet(() -> {
                    log.warn("the user {} not found", userName);
                    return new byte[0];
                });

    }

    @Override
    public boolean hasUser() {
        // True as soon as at least one user row exists.
        return homeKitUserRepository.count() > 0;
    }

    @Override
    public List<HomeKitUserVo> getUserList() {
        // findAll is copied into a list so it can be streamed. Each view object carries the
        // database id as well as the name and key.
        return Lists.newArrayList(homeKitUserRepository.findAll()).stream()
                .map(user -> HomeKitUserVo.builder()
                        .id(user.getId())
                        .name(user.getUserName())
                        .publicKey(user.getPublicKey())
                        .build())
                .collect(Collectors.toList());
    }

    @Override
    public boolean hasUser(String userName) {
        // Presence is judged by key length. For example, an unknown name returns new byte[0],
        // whose length 0 gives false.
        return this.getUserPublicKey(userName).length != 0;
    }

}
