/*
 * JPA entity for one paired user: a name and a public key.
 */
package cn.jalvirix.homekit.core.starter.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * 已配对的 HomeKit 用户(控制端)
 */
@Entity(name = "jalvirix_homekit_user")
@Data
@NoArgsConstructor
public class HomeKitUserEntity implements Serializable {

    /**
     * The database assigns the id on insert. The constructor leaves it null.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    /**
     * Lookups by this value go through findByUserName.
     */
    private String userName;

    private byte[] publicKey;

    public HomeKitUserEntity(String userName, byte[] publicKey) {
        this.userName = userName;
        this.publicKey = publicKey;
    }
}
