/*
 * Display form of one stored accessory method and its signature.
 */
package cn.jalvirix.homekit.core.starter.model.vo;

import lombok.Data;

@Data
public class HomeKitAccessoryMethodVo {

    private Integer id;

    private String methodName;

    private String enhancedMethodName;

    private boolean isDefault;
}
