/*
 * Signals USB read or write failures, reply timeouts and mismatched device acknowledgements.
 */
package com.evsabex.timing

class ExviException(message: String) : Exception(message)
