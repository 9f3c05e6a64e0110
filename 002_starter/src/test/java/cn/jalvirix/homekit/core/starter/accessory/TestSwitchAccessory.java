/*
 * Reuses the in-memory lightbulb under id 3, which makes the scanned package yield two accessories
 * with distinct ids.
 */
package cn.jalvirix.homekit.core.starter.accessory;

/**
 * 扫描包中的第二个配件
 */
public class TestSwitchAccessory extends TestLightbulbAccessory {

    @Override
    public int getId() {
        return 3;
    }
}
