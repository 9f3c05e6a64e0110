/*
 * JPA entity named jalvirix_homekit_accessory_method that stores a method name, its enhanced name
 * and a default flag, each row linked to one accessory.
 */
package cn.jalvirix.homekit.core.starter.entity.metadata;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity(name = "jalvirix_homekit_accessory_method")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HomeKitAccessoryMethodEntity implements Serializable {

    /**
     * The persistence provider assigns the id on save, so builder-made instances leave it null
     * until persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Integer id;

    private String methodName;

    private String enhancedMethodName;

    private boolean isDefault;

    /**
     * CascadeType.ALL makes saving or removing a method also save or remove its accessory, and
     * EAGER loads the accessory with every method.
     */
    @ManyToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    private HomeKitAccessoryEntity homeKitAccessory;

}
