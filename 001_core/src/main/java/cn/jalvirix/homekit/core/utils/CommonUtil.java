/*
 * Turns a reflected method into a readable signature string used as display metadata.
 */
package cn.jalvirix.homekit.core.utils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.stream.Collectors;

public class CommonUtil {

    private CommonUtil() {

    }

    /**
     * 生成可读的方法签名
     *
     * @param method 方法
     * @return 例如 java.util.concurrent.CompletableFuture&lt;java.lang.Void&gt; LightbulbAccessory#setLightbulbPowerState(boolean)
     */
    public static String generateMethodString(Method method) {
        // The return type keeps its full generic name, while the declaring class and the
        // parameters use simple names. Generic arguments on parameters are therefore lost, and a
        // method with no parameters ends in "()".
        return method.getGenericReturnType().getTypeName()
                .concat(" ").concat(method.getDeclaringClass().getSimpleName()).concat("#").concat(method.getName())
                .concat(Arrays.stream(method.getParameterTypes()).map(Class::getSimpleName).collect(Collectors.joining(", ", "(", ")")));
    }
}
