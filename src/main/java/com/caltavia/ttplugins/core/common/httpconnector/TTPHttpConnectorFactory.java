/*
 * Hands out a new HttpConnector on every createHttpConnector call.
 */
package com.caltavia.ttplugins.core.common.httpconnector;

public class TTPHttpConnectorFactory {
    public HttpConnector createHttpConnector() {
        return new HttpConnector();
    }
}
