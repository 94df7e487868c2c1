/*
 * Marker interface with no methods.
 */
package com.talrato.smarthome.interfacee;

public interface LoginUpdateInterface {
}
