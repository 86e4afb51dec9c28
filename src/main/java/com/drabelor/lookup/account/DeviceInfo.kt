/*
 * Names a device and its platform, both as plain strings.
 */
package com.drabelor.lookup.account

data class DeviceInfo(val name: String, val platform: String)
