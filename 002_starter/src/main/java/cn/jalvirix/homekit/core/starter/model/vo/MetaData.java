/*
 * Lombok data holder of two int ports and two version strings; unset ports read 0, while unset
 * versions stay null.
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
public class MetaData {

    private int port;

    private int homeKitPort;

    private String coreVersion;

    private String starterVersion;
}
