package cn.jalvirix.homekit.core.starter.constants;

/**
 * @description 附件类型，对应 {@link cn.jalvirix.homekit.core.starter.entity.metadata.HomeKitAccessoryEntity}
 **/
public enum HomeKitAccessoryTypeEnum {
    /**
     * {@link cn.jalvirix.homekit.core.starter.entity.metadata.HomeKitAccessoryEntity}
     */
    ACCESSORY,
    /**
     * {@link cn.jalvirix.homekit.core.starter.entity.HomeKitOptionalCharacteristicEntity}
     */
    OPTIONAL_CHARACTERISTIC;
}
