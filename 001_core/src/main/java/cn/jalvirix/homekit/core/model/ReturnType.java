/*
 * Describes a return type by class name, full generic name, type-argument names and argument
 * strings; both lists start empty rather than null.
 */
package cn.jalvirix.homekit.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ReturnType implements Serializable {

    /**
     * 对应返回类型
     */
    private String returnClassName;

    /**
     * 对应返回类型(包含泛型)
     */
    private String returnFullTypeClassName;

    private List<String> returnActualTypeArguments = new ArrayList<>();

    private List<String> returnArguments = new ArrayList<>();
}
