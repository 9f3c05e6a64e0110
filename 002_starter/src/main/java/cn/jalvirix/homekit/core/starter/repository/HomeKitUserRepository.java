/*
 * Spring Data repository for paired users, with lookup by user name.
 */
package cn.jalvirix.homekit.core.starter.repository;

import cn.jalvirix.homekit.core.starter.entity.HomeKitUserEntity;

import java.util.Optional;

import org.springframework.data.repository.CrudRepository;

public interface HomeKitUserRepository extends CrudRepository<HomeKitUserEntity, Integer> {

    Optional<HomeKitUserEntity> findByUserName(String userName);
}
