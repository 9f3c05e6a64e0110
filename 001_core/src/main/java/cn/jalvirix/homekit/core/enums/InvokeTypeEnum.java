/*
 * Enumerates how a proxied accessory method produces its result; each constant carries a fixed
 * string code returned by getCode.
 */
package cn.jalvirix.homekit.core.enums;

public enum InvokeTypeEnum {
    /**
     * 不调用
     */
    NOT_INVOKE("notInvoke"),
    /**
     * 编码设置返回值内容
     */
    VALUE("value"),
    /**
     * HTTP调用
     */
    HTTP("http"),
    /**
     * 调用代理对象具体方法
     */
    INVOKE_METHOD("invokeMethod");

    private final String code;

    public String getCode() {
        return code;
    }

    InvokeTypeEnum(String code) {
        this.code = code;
    }
}
