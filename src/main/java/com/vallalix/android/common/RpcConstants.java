/*
 * Empty interface: it declares no constants and no methods.
 */
package com.vallalix.android.common;

public interface RpcConstants {
}
