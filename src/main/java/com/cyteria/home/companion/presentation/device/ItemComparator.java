/*
 * Single-method interface comparing the item at one position with another.
 */
package com.cyteria.home.companion.presentation.device;

interface ItemComparator {
    boolean areItemsEqual(int position, int newItemPosition);
}
