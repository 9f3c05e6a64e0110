/*
 * Keeps HomeKit pairing state in memory and saves it by serializing the whole object to
 * auth-state.bin in the working directory. When that file exists, the constructor copies every
 * field from the stored instance. Otherwise it generates a new PIN, MAC, salt, private key and
 * setup ID and writes the file at once. createUser and removeUser change the concurrent user map
 * and rewrite the file after every call. Write errors are only logged, so the file can fall behind
 * the in-memory state.
 */
package cn.jalvirix.homekit.core.starter.core.auth.impl;

import cn.jalvirix.homekit.core.starter.core.auth.JalviRixHomeKitAuthInfo;
import cn.jalvirix.homekit.core.starter.model.vo.HomeKitUserVo;

import io.github.hapjava.server.impl.HomekitServer;
import io.github.hapjava.server.impl.crypto.HAPSetupCodeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description HomekitAuthInfo 简单示例实现
 * 该示例没有使用数据库进行持久化
 * 生产环境不建议使用
 **/
public class SimpleDemoHomeKitAuthInfoImpl implements JalviRixHomeKitAuthInfo {

    private final static Logger log = LoggerFactory.getLogger(SimpleDemoHomeKitAuthInfoImpl.class);

    // 用户名对应的信息
    private Map<String, byte[]> userMap = new ConcurrentHashMap<>();
    private final String pin;
    private final String mac;
    private final BigInteger salt;
    private final byte[] privateKey;
    private final String setupId;
    // 在当前目录创建文件做持久化
    private final transient File authFile = new File("auth-state.bin");

    /**
     * Lets the checked exceptions from reading the file or generating keys propagate undeclared,
     * so an unreadable file stops construction.
     */
    @SneakyThrows
    public SimpleDemoHomeKitAuthInfoImpl() {
        if (authFile.exists()) {
            try (ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(authFile))) {
                log.debug("Using persisted auth");
                // The file holds a whole serialized instance. Its fields are copied one by one
                // because final fields can only be assigned inside the constructor.
                SimpleDemoHomeKitAuthInfoImpl simpleDemoHomeKitAuthInfoImpl = (SimpleDemoHomeKitAuthInfoImpl) objectInputStream.readObject();
                pin = simpleDemoHomeKitAuthInfoImpl.pin;
                mac = simpleDemoHomeKitAuthInfoImpl.mac;
                salt = simpleDemoHomeKitAuthInfoImpl.salt;
                privateKey = simpleDemoHomeKitAuthInfoImpl.privateKey;
                userMap = simpleDemoHomeKitAuthInfoImpl.userMap;
                setupId = simpleDemoHomeKitAuthInfoImpl.setupId;
            }
        } else {
            pin = HomekitServer.generatePin();
            mac = HomekitServer.generateMac();
            salt = HomekitServer.generateSalt();
            privateKey = HomekitServer.generateKey();
            setupId = HAPSetupCodeUtils.generateSetupId();
            // The file is written right after generation, so the new identity survives a restart
            // even before any user pairs.
            notifyChanged();
        }
        log.info("The PIN for pairing is {}", pin);
    }

    /**
     * Overwrites the file with the full current object on every call. An IOException is logged and
     * swallowed.
     */
    private void notifyChanged() {
        try (FileOutputStream file = new FileOutputStream(authFile);
             ObjectOutputStream out = new ObjectOutputStream(file)) {

            out.writeObject(this);
            out.flush();

        } catch (IOException e) {
            log.error("write to file error", e);
        }
    }

    @Override
    public String getPin() {
        return pin;
    }

    @Override
    public String getMac() {
        return mac;
    }

    @Override
    public BigInteger getSalt() {
        return salt;
    }

    @Override
    public byte[] getPrivateKey() {
        return privateKey;
    }

    @Override
    public String getSetupId() {
        return setupId;
    }

    @Override
    public void createUser(String username, byte[] publicKey) {
        // The containsKey check only picks the log message. putIfAbsent still keeps the first key
        // if two calls race for the same name.
        if (!userMap.containsKey(username)) {
            userMap.putIfAbsent(username, publicKey);
            log.info("Added user for {}", username);
        } else {
            log.warn("Already have this user for {}", username);
        }
        // Persists after every call, even when the user already existed and nothing changed.
        notifyChanged();
    }

    @Override
    public void removeUser(String userName) {
        if (userMap.containsKey(userName)) {
            userMap.remove(userName);
            log.info("Removed pairing for {}", userName);
        } else {
            log.warn("the user {} not found", userName);
        }
        notifyChanged();
    }

    @Override
    public byte[] getUserPublicKey(String userName) {
        // Returns a zero-length array instead of null for an unknown name, so hasUser(String) can
        // test the length.
        if (userMap.containsKey(userName)) {
            return userMap.get(userName);
        }
        log.warn("the user {} not found", userName);
        return new byte[0];
    }

    @Override
    public boolean hasUser() {
        return !userMap.isEmpty();
    }

    @Override
    public List<HomeKitUserVo> getUserList() {
        // These views carry only name and public key. The id is left unset because the map has no
        // ids.
        return userMap.entrySet().stream()
                .map(entity -> HomeKitUserVo.builder()
                        .name(entity.getKey())
                        .publicKey(entity.getValue())
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * 重写底层的方法确定用户是否存在
     * 应用于服务端时可以防止用户配对
     *
     * @param userName 用户名
     * @return true, 如果有该用户
     */
    @Override
    public boolean hasUser(String userName) {
        // Presence means the stored key has a non-zero length. A missing name also logs the
        // warning from getUserPublicKey.
        return getUserPublicKey(userName).length != 0;
    }
}
