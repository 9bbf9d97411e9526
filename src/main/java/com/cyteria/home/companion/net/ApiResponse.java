package com.cyteria.home.companion.net;

import java.util.ArrayList;

/**
 * The user's devices. A named subclass lets the response be parsed with PairedDevice as the
 * element type.
 */
public class ApiResponse extends ArrayList<PairedDevice> {
}
