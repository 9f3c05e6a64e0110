/*
 * Display form of one paired user, including the raw public key.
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
public class HomeKitUserVo {

    private Integer id;

    private String name;

    private byte[] publicKey;
}
