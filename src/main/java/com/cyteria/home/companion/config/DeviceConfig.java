package com.cyteria.home.companion.config;

import java.util.ArrayList;

/**
 * A device's stored configurations, newest first. A named subclass lets the response be parsed
 * with DeviceConfigUpdate as the element type.
 */
public class DeviceConfig extends ArrayList<DeviceConfigUpdate> {
}
