/*
 * Lets a stacked child screen be reset when the device list refreshes its toolbar.
 */
package com.cyteria.home.companion.presentation.multipledevices;

public interface Resettable {
    void reset();
}
