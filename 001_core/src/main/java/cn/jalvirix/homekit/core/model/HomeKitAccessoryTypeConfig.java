/*
 * Holds, for one interface method, how its call is answered: invoke type, return argument and
 * body.
 */
package cn.jalvirix.homekit.core.model;

import cn.jalvirix.homekit.core.enums.InvokeTypeEnum;

import java.lang.reflect.Method;

import lombok.Data;

@Data
public class HomeKitAccessoryTypeConfig {

    private Method method;

    private InvokeTypeEnum invokeType;

    private ReturnArg returnArg;

    private String invokeBody;


}
