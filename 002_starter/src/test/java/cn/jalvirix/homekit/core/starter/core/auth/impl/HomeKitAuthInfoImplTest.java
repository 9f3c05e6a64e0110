/*
 * Runs the same pairing-data round trip against two JalviRixHomeKitAuthInfo implementations: the
 * file-based SimpleDemo one and the repository-based one. Each supplier call stands for one
 * restart and builds a new instance. The first instance creates the data and a user, and later
 * instances must read back identical values. @DataJpaTest provides the repositories. NOT_SUPPORTED
 * turns off the per-test rolled-back transaction, so each instance's writes are committed and
 * visible to the next.
 */
package cn.jalvirix.homekit.core.starter.core.auth.impl;

import cn.jalvirix.homekit.core.starter.core.auth.JalviRixHomeKitAuthInfo;
import cn.jalvirix.homekit.core.starter.model.vo.HomeKitUserVo;
import cn.jalvirix.homekit.core.starter.repository.HomeKitAuthInfoRepository;
import cn.jalvirix.homekit.core.starter.repository.HomeKitUserRepository;

import java.io.File;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.orm.jpa.DataJpaTest;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * 配对信息(PIN、MAC、salt、私钥、setup id、已配对用户)写入后可被重新读出
 */
@DataJpaTest
@Transactional(propagation = Propagation.NOT_SUPPORTED)
public class HomeKitAuthInfoImplTest {

    @Autowired
    private HomeKitAuthInfoRepository homeKitAuthInfoRepository;

    @Autowired
    private HomeKitUserRepository homeKitUserRepository;

    @Test
    public void pairingDataIsKeptInTheFile() {
        // Deleting auth-state.bin makes the first instance generate fresh data rather than reuse a
        // previous run's file.
        new File("auth-state.bin").delete();
        assertKeptAndReadBack(SimpleDemoHomeKitAuthInfoImpl::new);
    }

    @Test
    public void pairingDataIsKeptInTheDatabase() {
        assertKeptAndReadBack(() -> new BaseOnDataBaseHomeKitAuthInfoImpl(homeKitAuthInfoRepository, homeKitUserRepository));
    }

    private static void assertKeptAndReadBack(Supplier<JalviRixHomeKitAuthInfo> restart) {
        JalviRixHomeKitAuthInfo first = restart.get();
        first.createUser("controller-a", new byte[]{1, 2, 3});

        JalviRixHomeKitAuthInfo second = restart.get();
        // The PIN must have the ddd-dd-ddd digit shape and be the same across instances.
        assertThat(second.getPin()).matches("\\d{3}-\\d{2}-\\d{3}").isEqualTo(first.getPin());
        assertThat(second.getMac()).isEqualTo(first.getMac());
        assertThat(second.getSalt()).isEqualTo(first.getSalt());
        assertThat(second.getPrivateKey()).isEqualTo(first.getPrivateKey());
        assertThat(second.getSetupId()).isEqualTo(first.getSetupId());
        assertThat(second.getUserList()).extracting(HomeKitUserVo::getName).containsExactly("controller-a");
        // The stored public key must come back byte for byte as 1, 2, 3.
        assertThat(second.getUserPublicKey("controller-a")).containsExactly(1, 2, 3);

        second.removeUser("controller-a");
        // A third instance must see no users, which shows the removal was persisted and not just
        // dropped from memory.
        assertThat(restart.get().hasUser()).isFalse();
    }
}
