/*
 * Pairs an accessory interface class with its per-method configurations.
 */
package cn.jalvirix.homekit.core.model;

import java.util.List;

import lombok.Data;

@Data
public class HomeKitAccessoryType {

    private Class<?> typeClass;

    private List<HomeKitAccessoryTypeConfig> accessoryTypeConfig;
}
