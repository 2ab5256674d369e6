package com.velrator.api;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.io.Serializable;

@Data
@AllArgsConstructor
public class RequestHead implements Serializable {
    /**
     * Defaults come from VelraTorSDK at construction; the all-args constructor replaces them.
     */
    private String rqsJrnlNo = VelraTorSDK.getRandom();//请求流水号
    private String rqsDate = VelraTorSDK.getCurrentDate();//请求日期
    private String rqsTime = VelraTorSDK.getCurrentTime();//请求时间

    public RequestHead() {
    }
}
