/*
 * Declares no methods, so implementing it requires nothing.
 */
package com.evrito.deviceidunitywrapper.unitybridge;

public interface JavaMessageHandler {
}
