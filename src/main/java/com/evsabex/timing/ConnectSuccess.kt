/*
 * Shows the identified device's manufacturer, class and serial number, and relabels the connect
 * button as reconnect.
 */
package com.evsabex.timing

suspend fun connectSuccess(activity: MainActivity, id: ExviIdentity) {
                activity.setStatus("Connected: ${id.manufacturer} ${id.deviceClass} SN ${id.serial}")
                activity.connectButton.text = "Reconnect"
            }
