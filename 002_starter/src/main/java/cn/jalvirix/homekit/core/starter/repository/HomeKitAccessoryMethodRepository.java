/*
 * Spring Data repository for accessory method metadata. Its derived queries filter by the owning
 * accessory's id through the homeKitAccessory property.
 */
package cn.jalvirix.homekit.core.starter.repository;

import cn.jalvirix.homekit.core.starter.entity.metadata.HomeKitAccessoryMethodEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.repository.CrudRepository;

public interface HomeKitAccessoryMethodRepository extends CrudRepository<HomeKitAccessoryMethodEntity, Integer> {

    List<HomeKitAccessoryMethodEntity> findAllByHomeKitAccessory_Id(Integer homeKitAccessoryId);

    /**
     * Empty unless the method row belongs to the given accessory.
     */
    Optional<HomeKitAccessoryMethodEntity> findOneByHomeKitAccessory_IdAndId(Integer homeKitAccessoryId, Integer id);
}
