/*
 * Pairs a QR code string with a PIN code; Lombok @Data generates accessors and equality.
 */
package cn.jalvirix.homekit.core.starter.model.vo;

import lombok.Data;

@Data
public class HomeKitQrCodeAndPinCodeVo {

    private String qrCode;

    private String pinCode;
}
