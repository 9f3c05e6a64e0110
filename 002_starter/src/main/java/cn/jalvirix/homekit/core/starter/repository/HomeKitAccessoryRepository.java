/*
 * Spring Data repository for accessory metadata rows.
 */
package cn.jalvirix.homekit.core.starter.repository;

import cn.jalvirix.homekit.core.starter.constants.HomeKitAccessoryTypeEnum;
import cn.jalvirix.homekit.core.starter.entity.metadata.HomeKitAccessoryEntity;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface HomeKitAccessoryRepository extends CrudRepository<HomeKitAccessoryEntity, Integer> {

    /**
     * Returns the rows of one category, for example all ACCESSORY interfaces.
     */
    List<HomeKitAccessoryEntity> findByType(HomeKitAccessoryTypeEnum type);
}
