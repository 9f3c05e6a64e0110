/*
 * Holds the same credentials and paired users in memory and saves them by Java-serializing the
 * whole object to auth-state.bin in the working directory. On construction it either copies every
 * field from the object stored in that file or generates new credentials and writes them out at
 * once. createUser and removeUser rewrite the file after every call, whether or not anything
 * changed.
 */
package cn.jalvirix.homekit.core.starter.core.auth;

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

public class SimpleDemoHomeKitAuthInfo
        implements JalviRixHomeKitAuthInfo {
    private final static Logger log = LoggerFactory.getLogger(SimpleDemoHomeKitAuthInfo.class);

    private final String pin;

    private final String mac;

    private final BigInteger salt;

    private final byte[] privateKey;

    private final String setupId;

    /**
     * Not final because the constructor replaces it with the map read from the file.
     * ConcurrentHashMap rejects null keys and values.
     */
    private Map<String, byte[]> userMap = new ConcurrentHashMap<>();

    /**
     * Transient, so the file path is left out of the serialized state.
     */
    private final transient File authFile = new File("auth-state.bin");

    /**
     * SneakyThrows lets read and class-lookup errors escape undeclared, so an unreadable file
     * makes construction fail.
     */
    @SneakyThrows
    public SimpleDemoHomeKitAuthInfo() {
        if (authFile.exists()) {
            try (ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(authFile))) {
                log.debug("Using persisted auth");
                final SimpleDemoHomeKitAuthInfo homeKitAuthInfo = (SimpleDemoHomeKitAuthInfo) objectInputStream.readObject();
                // The fields are final, so each one is copied from the deserialized instance one
                // by one instead of replacing the object.
                pin = homeKitAuthInfo.pin;
                mac = homeKitAuthInfo.mac;
                salt = homeKitAuthInfo.salt;
                privateKey = homeKitAuthInfo.privateKey;
                userMap = homeKitAuthInfo.userMap;
                setupId = homeKitAuthInfo.setupId;
            }
        } else {
            pin = HomekitServer.generatePin();
            mac = HomekitServer.generateMac();
            salt = HomekitServer.generateSalt();
            privateKey = HomekitServer.generateKey();
            setupId = HAPSetupCodeUtils.generateSetupId();
            // The new values are written at once so the next start reuses the same PIN and key.
            notifyChanged();
        }

        log.info("The PIN for pairing is {}", pin);
    }

    /**
     * A failed write is only logged. The in-memory state stays as it is and the file may be left
     * out of date.
     */
    private void notifyChanged() {
        try (FileOutputStream fileOutputStream = new FileOutputStream(authFile);
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
            objectOutputStream.writeObject(this);
            objectOutputStream.flush();
        } catch (final IOException e) {
            log.error("write to file error", e);
        }
    }

    @Override
    public String getPin() {
        return pin;
    }

    public String getMac() {
        return mac;
    }

    public BigInteger getSalt() {
        return salt;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    @Override
    public String getSetupId() {
        return setupId;
    }

    public void createUser(final String username, final byte[] publicKey) {
        if (!userMap.containsKey(username)) {
            // The containsKey check decides which message is logged. putIfAbsent still leaves an
            // existing key unchanged.
            userMap.putIfAbsent(username, publicKey);
            log.info("Added user for {}", username);
        } else {
            log.warn("Already have this user for {}", username);
        }
        // The save runs on both branches, including when the user already existed.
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
        // Saved even when the name was not found.
        notifyChanged();
    }

    public byte[] getUserPublicKey(String userName) {
        if (userMap.containsKey(userName)) {
            // An unknown name falls through to an empty array instead of null. A null name throws,
            // because ConcurrentHashMap rejects null keys.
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
        // Entries have no id, and the list follows the map's iteration order, not the order users
        // were added.
        return userMap.entrySet().stream()
                .map(entity -> HomeKitUserVo.builder()
                        .name(entity.getKey())
                        .publicKey(entity.getValue())
                        .build()).collect(Collectors.toList());
    }

    @Override
    public boolean hasUser(String userName) {
        // A name counts as present only when its stored key has a non-zero length.
        return this.getUserPublicKey(userName).length != 0;
    }
}
