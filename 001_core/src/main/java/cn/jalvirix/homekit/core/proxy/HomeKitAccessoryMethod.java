/*
 * Resolves once, when built, what a proxied HomeKit accessory method call runs, then delegates
 * every call to it. Methods of the base HomekitAccessory interface map to the same-named
 * no-argument method of HomeKitAccessoryConfig; others map to their HomeKitAccessoryTypeConfig,
 * found by declaring class then by method. Both land in a MethodWrapper.
 */
package cn.jalvirix.homekit.core.proxy;

import cn.jalvirix.homekit.core.model.HomeKitAccessoryConfig;
import cn.jalvirix.homekit.core.model.HomeKitAccessoryType;
import cn.jalvirix.homekit.core.model.HomeKitAccessoryTypeConfig;

import io.github.hapjava.accessories.HomekitAccessory;
import io.github.hapjava.characteristics.HomekitCharacteristicChangeCallback;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.reflections.ReflectionUtils;

public class HomeKitAccessoryMethod {

    /**
     * Gathered once for the class; membership decides which resolution path a method takes.
     */
    private static final Set<Method> homeKitAccessoryMethodCacheSet = ReflectionUtils.getMethods(HomekitAccessory.class);

    /**
     * Fixed at construction; execute always uses it.
     */
    private final MethodWrapper method;

    public HomeKitAccessoryMethod(HomeKitAccessoryConfig homeKitAccessoryConfig, Method method) {
        this.method = initTargetMethod(homeKitAccessoryConfig, method);
    }

    /**
     * 初始化目标方法
     *
     * @param homeKitAccessoryConfig 配置
     * @param method                 接口代理方法
     * @return 目标方法
     */
    private MethodWrapper initTargetMethod(HomeKitAccessoryConfig homeKitAccessoryConfig, Method method) {
        try {
            // 方法存在于HomekitAccessory接口中
            if (homeKitAccessoryMethodCacheSet.contains(method)) {
                // Looked up by name with no parameter types; if HomeKitAccessoryConfig declares
                // none, NoSuchMethodException is thrown.
                return new MethodWrapper(
                        homeKitAccessoryConfig,
                        HomeKitAccessoryConfig.class.getDeclaredMethod(method.getName())
                );
            }
            // The lookup throws ClassNotFoundException or NoSuchMethodException when the declaring
            // class or method has no entry, and toMap throws IllegalStateException on duplicate
            // classes or methods.
            return new MethodWrapper(homeKitAccessoryConfig, method, findHomeKitAccessoryTypeConfig(homeKitAccessoryConfig, method));
        } catch (Throwable e) {
            // Rethrows the original exception unwrapped, checked ones included.
            throw sneakyThrow(e);
        }
    }

    /**
     * 根据接口对应方法查找对应的配置
     *
     * @param homeKitAccessoryConfig 实体配置
     * @param method                 接口代理方法
     * @return 代理配置
     */
    private HomeKitAccessoryTypeConfig findHomeKitAccessoryTypeConfig(HomeKitAccessoryConfig homeKitAccessoryConfig, Method method) throws ClassNotFoundException, NoSuchMethodException {
        // 找到hap接口类
        Class<?> declaringClass = method.getDeclaringClass();

        // 找到该类对应类型数据
        List<HomeKitAccessoryTypeConfig> homeKitAccessoryTypeConfigs = Optional.ofNullable(
                        homeKitAccessoryConfig.getHomeKitAccessoryTypes()
                                .stream()
                                .collect(Collectors.toMap(HomeKitAccessoryType::getTypeClass, HomeKitAccessoryType::getAccessoryTypeConfig))
                                .get(declaringClass))
                .orElseThrow(() -> new ClassNotFoundException(declaringClass.getName()));

        // 找到对应类型方法对应配置数据
        return Optional.ofNullable(homeKitAccessoryTypeConfigs
                        .stream()
                        .collect(Collectors.toMap(HomeKitAccessoryTypeConfig::getMethod, v -> v))
                        .get(method))
                .orElseThrow(() -> new NoSuchMethodException(declaringClass.getName().concat("#").concat(method.getName()).concat("()")));
    }

    /**
     * Delegates to the wrapper resolved at construction, passing the subscription map and raw
     * arguments.
     */
    public Object execute(Map<Method, HomekitCharacteristicChangeCallback> subscribeMap, Object[] args) {
        return method.invoke(subscribeMap, args);
    }

    /**
     * 不经声明直接抛出受检异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates as-is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

}
