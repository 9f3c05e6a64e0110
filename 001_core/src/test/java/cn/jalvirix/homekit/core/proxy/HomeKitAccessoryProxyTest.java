/*
 * Tests HomeKitAccessoryProxy.newInstance, which turns a HomeKitAccessoryConfig into a
 * WindowCoveringAccessory or SwitchAccessory whose interface methods are answered according to
 * per-method type configs. The config helper finds the interface Method by name and attaches an
 * InvokeTypeEnum and a ReturnArg string. The windowCovering helper puts those configs under one
 * HomeKitAccessoryType in a fixed accessory config. The tests cover several cases: VALUE strings
 * converted to the method's return type, NOT_INVOKE answers, subscribed callbacks fired by
 * setters, INVOKE_METHOD calls on the config object itself, and the exceptions raised for unmapped
 * methods, missing config methods and the HTTP type.
 */
package cn.jalvirix.homekit.core.proxy;

import cn.jalvirix.homekit.core.enums.InvokeTypeEnum;
import cn.jalvirix.homekit.core.model.HomeKitAccessoryConfig;
import cn.jalvirix.homekit.core.model.HomeKitAccessoryType;
import cn.jalvirix.homekit.core.model.HomeKitAccessoryTypeConfig;
import cn.jalvirix.homekit.core.model.ReturnArg;

import io.github.hapjava.accessories.SwitchAccessory;
import io.github.hapjava.accessories.WindowCoveringAccessory;
import io.github.hapjava.characteristics.impl.windowcovering.PositionStateEnum;
import io.github.hapjava.services.impl.WindowCoveringService;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 以配置代理的配件: 返回值转换、调用配置对象方法、订阅回调、缺少配置与不支持的调用类型
 */
public class HomeKitAccessoryProxyTest {

    /**
     * 声明开关方法的配置子类, 供 INVOKE_METHOD 调用
     */
    public static class SwitchConfig extends HomeKitAccessoryConfig {

        /**
         * The test reads this field directly after calling the proxy's setter, which proves the
         * call reached this object and did not just return a stored value.
         */
        private boolean switchState;

        /**
         * Reached through the proxy when getSwitchState is configured as INVOKE_METHOD. A config
         * class without a matching method makes the proxy fail with NoSuchMethodException, as the
         * last test shows.
         */
        public CompletableFuture<Boolean> getSwitchState() {
            return CompletableFuture.completedFuture(switchState);
        }

        /**
         * Reached through the proxy for an INVOKE_METHOD setSwitchState. It mutates this config
         * instance, so every proxy built from the same SwitchConfig sees the new state.
         */
        public CompletableFuture<Void> setSwitchState(boolean switchState) {
            this.switchState = switchState;
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Builds one method mapping. The lookup streams the public methods of WindowCoveringAccessory
     * and then SwitchAccessory, inherited ones included, and takes the first with a matching name,
     * so an overloaded name resolves to whichever comes first. A misspelled name fails at once
     * through orElseThrow. A ReturnArg is attached even when arg is null.
     */
    private static HomeKitAccessoryTypeConfig config(String methodName, InvokeTypeEnum invokeType, String arg) {
        HomeKitAccessoryTypeConfig config = new HomeKitAccessoryTypeConfig();
        config.setMethod(Stream.of(WindowCoveringAccessory.class, SwitchAccessory.class).flatMap(type -> Arrays.stream(type.getMethods())).filter(method -> method.getName().equals(methodName)).findFirst().orElseThrow());
        config.setInvokeType(invokeType);
        ReturnArg returnArg = new ReturnArg();
        returnArg.setArg(arg);
        config.setReturnArg(returnArg);
        return config;
    }

    /**
     * Each call builds a fresh proxy, so tests share no subscription state. The cast holds only
     * because typeClass is WindowCoveringAccessory. The fixed id 5 and name "Blind" are what the
     * getId and getName assertions expect.
     */
    private static WindowCoveringAccessory windowCovering(HomeKitAccessoryTypeConfig... configs) {
        HomeKitAccessoryType type = new HomeKitAccessoryType();
        type.setTypeClass(WindowCoveringAccessory.class);
        type.setAccessoryTypeConfig(List.of(configs));
        return (WindowCoveringAccessory) HomeKitAccessoryProxy.newInstance(new HomeKitAccessoryConfig(5, "Blind", "SN-5", "Cover", "JalviRix", "1.0", List.of(type)));
    }

    @Test
    public void valueConfigsAreConvertedToTheReturnType() throws Exception {
        // For VALUE, the proxy converts the string to the return type: "40" becomes the Integer 40
        // for getCurrentPosition, and "DECREASING" becomes PositionStateEnum.DECREASING. A null
        // arg on setTargetPosition yields a completed future holding null.
        WindowCoveringAccessory accessory = windowCovering(
                config("getCurrentPosition", InvokeTypeEnum.VALUE, "40"),
                config("getPositionState", InvokeTypeEnum.VALUE, "DECREASING"),
                config("setTargetPosition", InvokeTypeEnum.VALUE, null),
                config("getTargetPosition", InvokeTypeEnum.NOT_INVOKE, null),
                config("unsubscribeTargetPosition", InvokeTypeEnum.VALUE, null));

        // A void method configured as VALUE with a null arg must return without error.
        accessory.unsubscribeTargetPosition();
        assertEquals(40, accessory.getCurrentPosition().join());
        assertEquals(PositionStateEnum.DECREASING, accessory.getPositionState().join());
        assertNull(accessory.setTargetPosition(10).join());
        // NOT_INVOKE makes the proxy return null itself, not a future holding null, so join would
        // throw here.
        assertNull(accessory.getTargetPosition());
        // getId, getName and getServices are not in the type configs. The id and name come from
        // the accessory config's own fields, and getServices still yields a WindowCoveringService.
        assertEquals(5, accessory.getId());
        assertEquals("Blind", accessory.getName().join());
        assertInstanceOf(WindowCoveringService.class, accessory.getServices().iterator().next());
        // assertEquals calls equals through the proxy, and it must not fail the way an unmapped
        // interface method does.
        assertEquals(accessory, accessory);
    }

    @Test
    public void setMethodFiresTheSubscribedCallbackUntilUnsubscribed() throws Exception {
        // Subscribe and unsubscribe are NOT_INVOKE, yet the proxy still records and clears the
        // callback. The VALUE setter then notifies whichever callback is currently held.
        WindowCoveringAccessory accessory = windowCovering(
                config("setTargetPosition", InvokeTypeEnum.VALUE, null),
                config("subscribeTargetPosition", InvokeTypeEnum.NOT_INVOKE, null),
                config("unsubscribeTargetPosition", InvokeTypeEnum.NOT_INVOKE, null));
        AtomicInteger changes = new AtomicInteger();

        accessory.subscribeTargetPosition(changes::incrementAndGet);
        accessory.setTargetPosition(10);
        // A single set while subscribed makes exactly one notification.
        assertEquals(1, changes.get());

        accessory.unsubscribeTargetPosition();
        accessory.setTargetPosition(20);
        // After unsubscribing, the set to 20 notifies nobody, so the count stays at 1.
        assertEquals(1, changes.get());
    }

    @Test
    public void invokeMethodConfigsCallTheConfigObjectsMethodAndFireTheSubscribedCallback() throws Exception {
        // Built by hand because windowCovering fixes both the type class and the accessory config.
        // Here the SwitchConfig instance itself is the accessory config, so INVOKE_METHOD targets
        // its methods.
        HomeKitAccessoryType type = new HomeKitAccessoryType();
        type.setTypeClass(SwitchAccessory.class);
        type.setAccessoryTypeConfig(List.of(config("getSwitchState", InvokeTypeEnum.INVOKE_METHOD, null),
                config("setSwitchState", InvokeTypeEnum.INVOKE_METHOD, null), config("subscribeSwitchState", InvokeTypeEnum.NOT_INVOKE, null)));
        SwitchConfig switchConfig = new SwitchConfig();
        switchConfig.setHomeKitAccessoryTypes(List.of(type));
        SwitchAccessory accessory = (SwitchAccessory) HomeKitAccessoryProxy.newInstance(switchConfig);
        AtomicInteger changes = new AtomicInteger();

        accessory.subscribeSwitchState(changes::incrementAndGet);
        // The boolean field starts at its default of false.
        assertFalse(accessory.getSwitchState().join());
        accessory.setSwitchState(true);
        assertTrue(switchConfig.switchState);
        assertTrue(accessory.getSwitchState().join());
        // The INVOKE_METHOD setter also fires the subscribed callback, once for the single set.
        assertEquals(1, changes.get());
    }

    @Test
    public void missingConfigOrConfigMethodAndHttpCallsFail() {
        // getCurrentPosition uses the HTTP type, and getTargetPosition uses INVOKE_METHOD on a
        // plain HomeKitAccessoryConfig that has no such method. getPositionState has no config at
        // all.
        WindowCoveringAccessory accessory = windowCovering(config("getCurrentPosition", InvokeTypeEnum.HTTP, null),
                config("getTargetPosition", InvokeTypeEnum.INVOKE_METHOD, null));

        // NoSuchMethodException is checked and getPositionState does not declare it, so the proxy
        // call surfaces it wrapped in UndeclaredThrowableException. The message ends with
        // Interface#method().
        UndeclaredThrowableException missing = assertThrows(UndeclaredThrowableException.class, accessory::getPositionState);
        assertInstanceOf(NoSuchMethodException.class, missing.getCause());
        assertTrue(missing.getCause().getMessage().endsWith("WindowCoveringAccessory#getPositionState()"));
        // A method that is configured but missing on the config class also raises
        // NoSuchMethodException, this time with a Class.method() style message naming
        // HomeKitAccessoryConfig.
        UndeclaredThrowableException noConfigMethod = assertThrows(UndeclaredThrowableException.class, accessory::getTargetPosition);
        assertInstanceOf(NoSuchMethodException.class, noConfigMethod.getCause());
        assertTrue(noConfigMethod.getCause().getMessage().endsWith("HomeKitAccessoryConfig.getTargetPosition()"));
        // The HTTP type is rejected with an unchecked IllegalArgumentException, which reaches the
        // caller unwrapped.
        assertEquals("Call type that does not exist", assertThrows(IllegalArgumentException.class, accessory::getCurrentPosition).getMessage());
    }
}
