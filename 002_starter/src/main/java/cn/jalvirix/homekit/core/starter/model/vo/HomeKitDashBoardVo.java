/*
 * Lombok-built holder of five counts, all boxed Long, so any count left unset by the builder or
 * no-arg constructor stays null rather than zero.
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
public class HomeKitDashBoardVo {

    private Long supportAccessoryCount;

    /**
     * 支持的可选特征的数量
     */
    private Long supportOptionalCharacteristicCount;

    private Long runningAccessoryCount;

    private Long accessoryCount;

    private Long userCount;
}
