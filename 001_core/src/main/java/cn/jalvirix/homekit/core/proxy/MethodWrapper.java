/*
 * Wraps a reflective call to one method on a target object and adds behaviour driven by an
 * optional accessory type config. Without a config the method is simply invoked. With one, the
 * invoke type decides whether nothing is called, a fixed value is built from the config's return
 * arg, or the same-named public method is invoked on the target's runtime class. After such a
 * call, a setter whose name-derived key matches a method in the subscription map fires that
 * method's change callback. Any failure is rethrown unchanged, including checked exceptions.
 */
package cn.jalvirix.homekit.core.proxy;

import cn.jalvirix.homekit.core.model.HomeKitAccessoryTypeConfig;
import cn.jalvirix.homekit.core.model.ReturnArg;
import cn.jalvirix.homekit.core.utils.CommonUtil;

import io.github.hapjava.characteristics.HomekitCharacteristicChangeCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MethodWrapper {

    private static final Logger log = LoggerFactory.getLogger(MethodWrapper.class);

    private final Method targetMethod;

    private final Object targetObject;

    private final HomeKitAccessoryTypeConfig homeKitAccessoryTypeConfig;

    private final String targetMethodKey;

    public MethodWrapper(Object targetObject, Method targetMethod) {
        this(targetObject, targetMethod, null);
    }

    public MethodWrapper(Object targetObject, Method targetMethod, final HomeKitAccessoryTypeConfig homeKitAccessoryTypeConfig) {
        this.targetObject = targetObject;
        this.targetMethod = targetMethod;
        // The key is derived once from the name prefix; handleSubscription compares it with keys
        // derived the same way from the subscription map.
        this.targetMethodKey = generateMethodKey(targetMethod);
        this.homeKitAccessoryTypeConfig = homeKitAccessoryTypeConfig;
    }


    public Object invoke(Map<Method, HomekitCharacteristicChangeCallback> subscribeMap, Object[] args) {
        try {
            if (homeKitAccessoryTypeConfig == null) {
                // This path returns at once, so subscription callbacks never fire without a
                // config.
                return targetMethod.invoke(targetObject, args);
            }

            Object targetReturnObject;

            switch (homeKitAccessoryTypeConfig.getInvokeType()) {
                case NOT_INVOKE:
                    targetReturnObject = null;
                    break;
                case VALUE:
                    // 直接生成返回值
                    targetReturnObject = generateValueReturnObject();
                    break;
                case INVOKE_METHOD:
                    // 调用目标对象方法
                    targetReturnObject = targetObject.getClass().getMethod(targetMethod.getName(), targetMethod.getParameterTypes()).invoke(targetObject, args);
                    break;
                // HTTP shares the default branch and is therefore rejected with
                // IllegalArgumentException.
                case HTTP:
                default:
                    throw new IllegalArgumentException("Call type that does not exist");

            }
            // 处理订阅
            handleSubscription(subscribeMap);

            return targetReturnObject;
        } catch (Throwable e) {
            // An InvocationTargetException from Method.invoke is rethrown as it is, not unwrapped;
            // the throw keyword only satisfies the compiler, as sneakyThrow never returns.
            throw sneakyThrow(e);
        }
    }

    private void handleSubscription(Map<Method, HomekitCharacteristicChangeCallback> subscribeMap) {
        // Rebuilt on every call; two map methods that share a key, such as subscribeOn and
        // unsubscribeOn, make toMap throw IllegalStateException.
        Map<String, HomekitCharacteristicChangeCallback> methodKeyMap = subscribeMap.entrySet().stream().collect(Collectors.toMap(k -> generateMethodKey(k.getKey()), Map.Entry::getValue));
        String targetMethodName = targetMethod.getName();
        // Only setters fire: setOn has key On, which matches subscribeOn's key On.
        if (methodKeyMap.containsKey(targetMethodKey) && targetMethodName.startsWith("set")) {
            HomekitCharacteristicChangeCallback homekitCharacteristicChangeCallback = methodKeyMap.get(targetMethodKey);
            homekitCharacteristicChangeCallback.changed();
            log.debug("invoke method:[{}], subscription[{}] update", CommonUtil.generateMethodString(targetMethod), targetMethodKey);
        } else if (!targetMethodName.startsWith("get") && !targetMethodName.startsWith("is")) {
            log.debug("No such subscription:[{}],invoke method:{}", targetMethodKey, CommonUtil.generateMethodString(targetMethod));

            log.debug("Existing subscription:{}", methodKeyMap);
        }
    }


    /**
     * 生成固定值返回对象
     *
     * @return 返回值
     * @throws IllegalAccessException    IllegalAccessException
     * @throws InstantiationException    InstantiationException
     * @throws NoSuchMethodException     NoSuchMethodException
     * @throws InvocationTargetException InvocationTargetException
     */
    private Object generateValueReturnObject() throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Class<?> returnType = targetMethod.getReturnType();
        // Only CompletableFuture, void and Void return types are handled; any other type throws
        // below.
        if (CompletableFuture.class.equals(returnType)) {
            // 获取泛型类型
            Type genericReturnType = targetMethod.getGenericReturnType();
            if (genericReturnType instanceof ParameterizedType) {
                Type[] actualTypeArguments = ((ParameterizedType) genericReturnType).getActualTypeArguments();
                for (Type actualTypeArgument : actualTypeArguments) {
                    // A wildcard or nested generic argument here fails with ClassCastException;
                    // the loop returns on its first argument.
                    Class<?> targetReturnClass = (Class<?>) actualTypeArgument;
                    Object targetReturnObject;
                    // For CompletableFuture<Void> no return arg is needed and the future completes
                    // with null.
                    if (!Void.class.equals(targetReturnClass)) {
                        String arg = Optional.ofNullable(homeKitAccessoryTypeConfig.getReturnArg()).orElseThrow(() -> new IllegalArgumentException("返回值不能为空")).getArg();
                        if (targetReturnClass.isEnum()) {
                            Method valueOf = targetReturnClass.getMethod("valueOf", String.class);
                            // The arg must equal an enum constant name exactly, or valueOf throws
                            // IllegalArgumentException, wrapped in InvocationTargetException.
                            targetReturnObject = valueOf.invoke(targetReturnClass, arg);
                        } else {
                            // The class needs a public String constructor: for
                            // CompletableFuture<Double> with arg "21.5", new Double("21.5") gives
                            // a future completed with 21.5.
                            targetReturnObject = targetReturnClass.getConstructor(String.class).newInstance(arg);
                        }
                    } else {
                        targetReturnObject = null;
                    }
                    return CompletableFuture.completedFuture(targetReturnObject);
                }
            }
            // Also reached for a raw CompletableFuture, which has no type arguments.
            throw new UnsupportedOperationException("This return type is not supported:".concat(returnType.getTypeName()).concat(genericReturnType.getTypeName()));
        }
        if (Void.class.equals(returnType) || void.class.equals(returnType)) {
            return null;
        }
        throw new UnsupportedOperationException("This return type is not supported:".concat(returnType.getTypeName()));
    }

    /**
     * 生成方法key
     *
     * @param targetMethod 目标方法
     * @return 方法key
     */
    private static String generateMethodKey(Method targetMethod) {
        // Examples: getCurrentTemperature and subscribeCurrentTemperature both give
        // CurrentTemperature, while isOn keeps its full name and so never matches subscribeOn.
        String methodName = targetMethod.getName();
        if (methodName.startsWith("get")) {
            return methodName.substring(3);
        } else if (methodName.startsWith("set")) {
            return methodName.substring(3);

        } else if (methodName.startsWith("subscribe")) {
            return methodName.substring(9);
        } else if (methodName.startsWith("unsubscribe")) {
            return methodName.substring(11);
        }
        return methodName;
    }

    /**
     * 不经声明直接抛出受检异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable passes through without being
        // declared or wrapped.
        throw (T) thrown;
    }


}
