/*
 * Holds the single string argument used to build a return value.
 */
package cn.jalvirix.homekit.core.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class ReturnArg implements Serializable {

    /**
     * 枚举调用 valueOf 参数
     * 普通类调用构造函数参数
     */
    private String arg;
}
