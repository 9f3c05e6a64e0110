/*
 * Provides an in-memory LightbulbAccessory for the starter tests' scanned package, with id 2,
 * fixed information strings and a power state kept only in a field. It has no identify behaviour
 * and no change notification.
 */
package cn.jalvirix.homekit.core.starter.accessory;

import io.github.hapjava.accessories.LightbulbAccessory;
import io.github.hapjava.characteristics.HomekitCharacteristicChangeCallback;

import java.util.concurrent.CompletableFuture;

/**
 * 扫描包中的配件: 一个内存中的灯泡
 */
public class TestLightbulbAccessory implements LightbulbAccessory {

    /**
     * volatile makes a write from one thread visible to a read on another thread.
     */
    private volatile boolean powerState;

    @Override
    public int getId() {
        // The starter tests expect id 2 from this class and 3 from its subclass, so the two
        // accessories must keep distinct ids.
        return 2;
    }

    @Override
    public CompletableFuture<String> getName() {
        return CompletableFuture.completedFuture("Test Lightbulb");
    }

    @Override
    public void identify() {
    }

    @Override
    public CompletableFuture<String> getSerialNumber() {
        return CompletableFuture.completedFuture("LB-1");
    }

    @Override
    public CompletableFuture<String> getModel() {
        return CompletableFuture.completedFuture("Lightbulb");
    }

    @Override
    public CompletableFuture<String> getManufacturer() {
        return CompletableFuture.completedFuture("JalviRix");
    }

    @Override
    public CompletableFuture<String> getFirmwareRevision() {
        return CompletableFuture.completedFuture("1.0");
    }

    @Override
    public CompletableFuture<Boolean> getLightbulbPowerState() {
        return CompletableFuture.completedFuture(powerState);
    }

    @Override
    public CompletableFuture<Void> setLightbulbPowerState(boolean powerState) {
        // Only stores the value. Because subscribe keeps no callback, a set never notifies anyone.
        this.powerState = powerState;
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void subscribeLightbulbPowerState(HomekitCharacteristicChangeCallback callback) {
    }

    @Override
    public void unsubscribeLightbulbPowerState() {
    }
}
