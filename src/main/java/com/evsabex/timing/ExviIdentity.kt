/*
 * Holds the manufacturer, class and serial strings that the device reports when identified.
 */
package com.evsabex.timing

data class ExviIdentity(val manufacturer: String, val deviceClass: String, val serial: String)
