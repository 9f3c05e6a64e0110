/*
 * Stores an accessory type as a JPA entity that points to one HomeKitAccessoryEntity as its type
 * class, owns its invocation configs and belongs to one HomeKitAccessoryConfigEntity. All three
 * links fetch eagerly, so loading a type loads them too.
 */
package cn.jalvirix.homekit.core.starter.entity;

import cn.jalvirix.homekit.core.starter.entity.metadata.HomeKitAccessoryEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity(name = "jalvirix_homekit_accessory_type")
@Data
public class HomeKitAccessoryTypeEntity implements Serializable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    /**
     * No cascade here, so the referenced accessory must already be persisted.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    private HomeKitAccessoryEntity typeClass;

    /**
     * Cascade ALL saves and deletes configs with this type, but each config's
     * homeKitAccessoryTypeEntity writes the foreign key, so set it too.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "homeKitAccessoryTypeEntity", fetch = FetchType.EAGER)
    private List<HomeKitAccessoryTypeConfigEntity> accessoryTypeConfig;

    /**
     * Kept out of Lombok methods so equals and toString never walk up into the parent.
     */
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE}, fetch = FetchType.EAGER)
    private HomeKitAccessoryConfigEntity homeKitAccessoryConfigEntity;

}
