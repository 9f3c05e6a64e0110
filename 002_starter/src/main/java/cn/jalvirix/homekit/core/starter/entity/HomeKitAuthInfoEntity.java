/*
 * JPA entity for the bridge's pairing data: PIN, MAC, salt, private key and setup id.
 */
package cn.jalvirix.homekit.core.starter.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.math.BigInteger;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * HomeKit 桥接设备的配对信息, 只有 id 为 1 的一行
 */
@Entity(name = "jalvirix_homekit_auth_info")
@Data
@NoArgsConstructor
public class HomeKitAuthInfoEntity implements Serializable {

    /**
     * Both constructors leave the id at 1, so every save writes the same row unless the id is
     * changed.
     */
    @Id
    private Integer id = 1;

    private String pin;

    private String mac;

    /**
     * Stored as a whole number with up to 40 digits.
     */
    @Column(precision = 40, scale = 0)
    private BigInteger salt;

    private byte[] privateKey;

    private String setupId;

    public HomeKitAuthInfoEntity(String pin, String mac, BigInteger salt, byte[] privateKey, String setupId) {
        this.pin = pin;
        this.mac = mac;
        this.salt = salt;
        this.privateKey = privateKey;
        this.setupId = setupId;
    }
}
