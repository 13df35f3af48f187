/*
 * Holds one event record with two serial fields, event, description and time.
 */
package com.dratedor.pay

data class BaseEvent(
    var appSN: String?,
    var mpsSN: String?,
    var event: String?,
    var desc: String?,
    var time: Long
)
