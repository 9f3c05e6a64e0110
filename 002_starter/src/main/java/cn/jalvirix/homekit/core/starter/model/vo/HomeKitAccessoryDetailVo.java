/*
 * Carries an accessory's identity fields plus a running flag for display. Lombok generates the
 * builder and the constructors.
 */
package cn.jalvirix.homekit.core.starter.model.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class HomeKitAccessoryDetailVo {

    private Integer id;

    private String name;

    private String serialNumber;

    private String model;

    private String manufacturer;

    private String firmwareRevision;

    /**
     * 是否正在运行
     */
    private Boolean status;
}
