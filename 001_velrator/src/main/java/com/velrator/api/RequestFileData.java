/*
 * Serializable holder for a file transfer request: file content as a path or bytes, plus routing
 * fields.
 */
package com.velrator.api;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.io.Serializable;

@Data
@AllArgsConstructor
public class RequestFileData implements Serializable {
    private String localFilePath;
    private byte[] localFileArray;
    private String remoteFileName;
    private String tranCode;
    private String uid;

    /**
     * Required because the all-args constructor removes the default one.
     */
    public RequestFileData(){}


}
