/*
 * Request body with no fields, asking for the list of shared web apps.
 */
package com.renvivex.easiair.protocol.sharedwebapp;

import com.renvivex.easiair.protocol.Message;

public class QueryWebAppListRequest extends Message {

    public QueryWebAppListRequest() {
    }
}
