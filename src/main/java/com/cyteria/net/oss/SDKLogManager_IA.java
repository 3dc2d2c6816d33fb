/*
 * Empty final class that declares no fields, methods or constructors.
 */
package com.cyteria.net.oss;

public final class SDKLogManager_IA {
}
