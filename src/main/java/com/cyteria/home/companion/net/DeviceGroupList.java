package com.cyteria.home.companion.net;

import java.util.ArrayList;

/**
 * A named subclass lets the response be parsed with DeviceGroup as the element type.
 */
public class DeviceGroupList extends ArrayList<DeviceGroup> {
}
