/*
 * Spring Data CRUD access to stored accessory configs, keyed by their caller-assigned integer id.
 */
package cn.jalvirix.homekit.core.starter.repository;

import cn.jalvirix.homekit.core.starter.entity.HomeKitAccessoryConfigEntity;

import org.springframework.data.repository.CrudRepository;

public interface HomeKitAccessoryConfigRepository extends CrudRepository<HomeKitAccessoryConfigEntity, Integer> {
}
