/*
 * Spring Data repository for the single pairing-info row.
 */
package cn.jalvirix.homekit.core.starter.repository;

import cn.jalvirix.homekit.core.starter.entity.HomeKitAuthInfoEntity;

import org.springframework.data.repository.CrudRepository;

public interface HomeKitAuthInfoRepository extends CrudRepository<HomeKitAuthInfoEntity, Integer> {

    /**
     * 保存(新建或更新)配对信息
     *
     * @param homeKitAuthInfo 配对信息
     * @return 已保存的配对信息
     */
    default HomeKitAuthInfoEntity update(HomeKitAuthInfoEntity homeKitAuthInfo) {
        // Delegates to save, which inserts the row when its id is new and updates it when the id
        // exists.
        return save(homeKitAuthInfo);
    }
}
