/*
 * Prints the bridge's setup URI to standard output as a QR code drawn with block characters, then
 * logs the URI and the PIN.
 */
package cn.jalvirix.homekit.core.starter.util.common;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.github.hapjava.server.HomekitAuthInfo;
import io.github.hapjava.server.HomekitAccessoryCategories;
import io.github.hapjava.server.impl.crypto.HAPSetupCodeUtils;

import java.util.Map;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 在控制台输出配对二维码
 */
public class QrToConsole {

    private static final Logger log = LoggerFactory.getLogger(QrToConsole.class);

    private QrToConsole() {

    }

    /**
     * 输出桥接设备的配对二维码(X-HM:// 配对地址)
     *
     * @param authInfo 配对信息
     */
    @SneakyThrows
    public static void printQr(HomekitAuthInfo authInfo) {
        // Dashes are removed from the PIN before the URI is built. The accessory category is
        // bridge.
        String setupUri = HAPSetupCodeUtils.getSetupURI(authInfo.getPin().replace("-", ""), authInfo.getSetupId(), HomekitAccessoryCategories.BRIDGES);
        // A size of 0 by 0 asks for the smallest matrix, one cell per module. The margin is a
        // quiet zone one module wide.
        BitMatrix matrix = new QRCodeWriter().encode(setupUri, BarcodeFormat.QR_CODE, 0, 0, Map.of(EncodeHintType.MARGIN, 1));
        StringBuilder qr = new StringBuilder(System.lineSeparator());
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Set modules print as spaces and clear ones as full blocks, which inverts the
                // colors for a dark terminal. Two characters per module keep the cells roughly
                // square.
                qr.append(matrix.get(x, y) ? "  " : "██");
            }
            qr.append(System.lineSeparator());
        }
        System.out.println(qr);
        log.info("Scan the QR code above to pair, setup URI: {}, PIN: {}", setupUri, authInfo.getPin());
    }
}
