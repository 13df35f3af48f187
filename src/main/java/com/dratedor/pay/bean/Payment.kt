/*
 * Payment type with optional detail and pcid; title and icon are visible only inside the module.
 */
package com.dratedor.pay.bean

data class Payment(
    var type: String,
    var detail: String? = null,
    var pcid: String? = ""
) {
    // options
    internal var title: String? = null
    internal var icon: String? = null
}
