/*
 * Stores one invocation setting of an accessory type as a JPA entity, joining a method entity to
 * an invoke type, a return argument and an invoke body. Each row belongs to one
 * HomeKitAccessoryTypeEntity, which cascades all operations to it.
 */
package cn.jalvirix.homekit.core.starter.entity;

import cn.jalvirix.homekit.core.enums.InvokeTypeEnum;
import cn.jalvirix.homekit.core.model.ReturnArg;
import cn.jalvirix.homekit.core.starter.entity.metadata.HomeKitAccessoryMethodEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity(name = "jalvirix_homekit_accessory_type_config")
@Data
public class HomeKitAccessoryTypeConfigEntity implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    /**
     * Loaded lazily, so the Lombok toString reading it needs an open persistence context.
     */
    @ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE}, fetch = FetchType.LAZY, targetEntity = HomeKitAccessoryMethodEntity.class)
    private HomeKitAccessoryMethodEntity method;

    private InvokeTypeEnum invokeType;

    private ReturnArg returnArg;

    private String invokeBody;

    /**
     * Owning side of the parent's mappedBy list, kept out of Lombok methods because the parent's
     * equals and toString include that list and would recurse.
     */
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE}, fetch = FetchType.EAGER)
    private HomeKitAccessoryTypeEntity homeKitAccessoryTypeEntity;
}
