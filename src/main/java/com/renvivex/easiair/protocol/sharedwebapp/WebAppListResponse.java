/*
 * Response carrying the list of shared web apps, each as a WebAppInfoDTO.
 */
package com.renvivex.easiair.protocol.sharedwebapp;

import com.renvivex.easiair.protocol.BaseResponse;

import java.util.List;

public class WebAppListResponse extends BaseResponse {
    private List<WebAppInfoDTO> apps;

    public WebAppListResponse() {
    }

    public List<WebAppInfoDTO> getApps() {
        return this.apps;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setApps(List<WebAppInfoDTO> apps) {
        this.apps = apps;
    }
}
