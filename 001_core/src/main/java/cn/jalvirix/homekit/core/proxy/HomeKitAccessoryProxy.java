/*
 * Builds a JDK dynamic proxy that implements HomekitAccessory plus each type interface listed in a
 * HomeKitAccessoryConfig, and answers every call in invoke. Methods declared by Object are handled
 * here, and default interface methods run their own body. Every other call goes to a
 * HomeKitAccessoryMethod, which is built once per Method and then cached. Subscribe calls store
 * their callback in a map that all of those method objects receive, and unsubscribe calls remove
 * the matching entry before the call is forwarded.
 */
package cn.jalvirix.homekit.core.proxy;

import cn.jalvirix.homekit.core.model.HomeKitAccessoryConfig;
import cn.jalvirix.homekit.core.model.HomeKitAccessoryType;

import io.github.hapjava.accessories.HomekitAccessory;
import io.github.hapjava.characteristics.HomekitCharacteristicChangeCallback;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * 接口代理: 以 {@link HomeKitAccessoryConfig} 实现 HomekitAccessory 及其配置的各类型接口
 */
public class HomeKitAccessoryProxy implements InvocationHandler {

    private final HomeKitAccessoryConfig homeKitAccessoryConfig;

    /**
     * Per-method handlers are created lazily on the first call and reused after that, so each
     * Method gets exactly one handler.
     */
    private final Map<Method, HomeKitAccessoryMethod> homeKitAccessoryMethodMap = new ConcurrentHashMap<>();

    /**
     * Keyed by the subscribe method, so a second subscribe through the same method replaces the
     * earlier callback.
     */
    private final Map<Method, HomekitCharacteristicChangeCallback> subscribeMap = new ConcurrentHashMap<>();

    private HomeKitAccessoryProxy(HomeKitAccessoryConfig homeKitAccessoryConfig) {
        this.homeKitAccessoryConfig = homeKitAccessoryConfig;
    }

    /**
     * 创建配件代理, 类型接口在前, 使其默认方法(如 getServices)优先于 HomekitAccessory 的默认方法
     *
     * @param homeKitAccessoryConfig 配置
     * @return 配件
     */
    public static HomekitAccessory newInstance(HomeKitAccessoryConfig homeKitAccessoryConfig) {
        // The type interfaces come before HomekitAccessory. distinct() drops repeats, because
        // Proxy rejects an interface that appears twice.
        Class<?>[] interfaces = Stream.concat(homeKitAccessoryConfig.getHomeKitAccessoryTypes().stream().map(HomeKitAccessoryType::getTypeClass),
                Stream.of(HomekitAccessory.class)).distinct().toArray(Class<?>[]::new);
        // Every interface must be visible from HapJava's class loader, or proxy creation fails.
        return (HomekitAccessory) Proxy.newProxyInstance(HomekitAccessory.class.getClassLoader(), interfaces, new HomeKitAccessoryProxy(homeKitAccessoryConfig));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (Object.class.equals(method.getDeclaringClass())) {
            // equals compares the proxy by identity, since calling it on the handler would compare
            // against the wrong object. hashCode and toString run on this handler.
            return "equals".equals(method.getName()) ? proxy == args[0] : method.invoke(this, args);
        }
        if (method.isDefault()) {
            return InvocationHandler.invokeDefault(proxy, method, args);
        }
        String methodName = method.getName();
        if (methodName.startsWith("subscribe")) {
            subscribeMap.put(method, (HomekitCharacteristicChangeCallback) args[0]);
        } else if (methodName.startsWith("unsubscribe")) {
            // Removing "un" leaves the subscribe name, so unsubscribeX drops the callback stored
            // under subscribeX. The call is still forwarded afterwards.
            subscribeMap.keySet().removeIf(subscribeMethod -> subscribeMethod.getName().equals(methodName.substring(2)));
        }
        // Subscribe and unsubscribe calls also reach their handler, which runs after the map has
        // been updated.
        return homeKitAccessoryMethodMap.computeIfAbsent(method, key -> new HomeKitAccessoryMethod(homeKitAccessoryConfig, key))
                .execute(subscribeMap, args);
    }
}
