/*
 * JPA entity for one stored accessory config and its type list. It is converted into the core
 * model when the database-backed service starts.
 */
package cn.jalvirix.homekit.core.starter.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;

/**
 * 以数据库描述的配件, 对应 {@link cn.jalvirix.homekit.core.model.HomeKitAccessoryConfig}
 * id 即配件在桥接设备中的 id (须大于 1)
 */
@Entity(name = "jalvirix_homekit_accessory_config")
@Data
public class HomeKitAccessoryConfigEntity implements Serializable {

    /**
     * No generator is set, so the caller assigns the id. Saving with an existing id updates that
     * row.
     */
    @Id
    private Integer id;

    private String name;

    private String serialNumber;

    private String model;

    private String manufacturer;

    private String firmwareRevision;

    /**
     * Cascades every operation to the types. The foreign key lives on the type side.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "homeKitAccessoryConfigEntity")
    private List<HomeKitAccessoryTypeEntity> homeKitAccessoryTypes;
}
