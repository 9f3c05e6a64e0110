/*
 * Display form of one accessory metadata row.
 */
package cn.jalvirix.homekit.core.starter.model.vo;

import lombok.Data;

@Data
public class HomeKitAccessoryVo {

    private Integer id;

    private String clazz;

    private String type;
}
