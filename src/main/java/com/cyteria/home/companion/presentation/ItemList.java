/*
 * Named ArrayList of ListItem entries, each holding a profile or device.
 */
package com.cyteria.home.companion.presentation;

import java.util.ArrayList;

public class ItemList extends ArrayList<ListItem> {
}
