/*
 * Holds the standard HTTPS port, 443, as a shared boxed Integer constant.
 */
package com.cyteria.home.companion;

public final class Ports {
    public static final Integer httpsPort = 443;
}
