/*
 * Serializable response header that echoes the request serial number and carries response code and
 * message.
 */
package com.velrator.api;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.io.Serializable;

@Data
@AllArgsConstructor
public class ResponseHead implements Serializable {
    private String rqsJrnlNo;//请求流水号
    /**
     * Current date and time are stamped only when the no-arg constructor runs.
     */
    private String rspDate = VelraTorSDK.getCurrentDate();//响应日期
    private String rspTime = VelraTorSDK.getCurrentTime();//响应时间
    private String rspCode;//响应码
    private String rspMsg;//响应消息

    public ResponseHead() {
    }
}
