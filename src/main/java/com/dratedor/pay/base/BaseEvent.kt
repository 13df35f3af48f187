/*
 * Records one order event: both order ids, an event name, a description and a time, all of them
 * mutable.
 */
package com.dratedor.pay.base

class BaseEvent(
    /**
     * 客户端订单
     */
    var clientOrderId: String?,
    /**
     * 服务器订单
     */
    var serverOrderId: String?,
    /**
     * 行为
     */
    var event: String?,
    /**
     * 描述信息
     */
    var desc: String?,
    /**
     * 事件发生时间
     */
    var time: Long
) {
    /**
     * Lists every field by name; null fields print as null.
     */
    override fun toString(): String {
        return "BaseEvent(clientOrderId=$clientOrderId, serverOrderId=$serverOrderId, event=$event, desc=$desc, time=$time)"
    }
}
