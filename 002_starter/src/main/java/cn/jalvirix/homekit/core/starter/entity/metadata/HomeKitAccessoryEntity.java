/*
 * JPA entity for one HAP-Java interface recorded as metadata, tagged as an accessory or an
 * optional characteristic.
 */
package cn.jalvirix.homekit.core.starter.entity.metadata;

import cn.jalvirix.homekit.core.starter.constants.HomeKitAccessoryTypeEnum;

import lombok.Data;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * HomeKit 支持的配件类型(HAP-Java 的配件接口或可选特征接口)
 */
@Entity(name = "jalvirix_homekit_accessory")
@Data
public class HomeKitAccessoryEntity implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    /**
     * The interface itself. It is read back as the proxy's type class when configs are converted.
     */
    private Class<?> clazz;

    /**
     * Stored as the constant name, so renaming a constant leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private HomeKitAccessoryTypeEnum type;
}
