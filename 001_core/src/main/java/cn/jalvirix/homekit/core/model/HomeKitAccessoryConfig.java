/*
 * Holds one accessory's identity fields and its list of type interfaces, and returns each identity
 * value as an already completed future. A proxy can therefore answer interface calls of the same
 * name from this object. Lombok supplies the setters, the constructors and the remaining getters
 * such as getId and getHomeKitAccessoryTypes.
 */
package cn.jalvirix.homekit.core.model;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 以配置描述的配件, 其中与 HomekitAccessory 同名的方法作为代理的目标方法
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class HomeKitAccessoryConfig {

    private int id;

    private String name;

    private String serialNumber;

    private String model;

    private String manufacturer;

    private String firmwareRevision;

    private List<HomeKitAccessoryType> homeKitAccessoryTypes;

    /**
     * Because this getter is written by hand, Lombok generates no plain String getter for name.
     * Callers get a future already completed with the current value, which may be null.
     */
    public CompletableFuture<String> getName() {
        return CompletableFuture.completedFuture(name);
    }

    /**
     * Has an empty body, so a call here has no effect.
     */
    public void identify() {
    }

    public CompletableFuture<String> getSerialNumber() {
        return CompletableFuture.completedFuture(serialNumber);
    }

    public CompletableFuture<String> getModel() {
        return CompletableFuture.completedFuture(model);
    }

    public CompletableFuture<String> getManufacturer() {
        return CompletableFuture.completedFuture(manufacturer);
    }

    public CompletableFuture<String> getFirmwareRevision() {
        return CompletableFuture.completedFuture(firmwareRevision);
    }
}
