/*
 * Holds product versions with a state code and settings. Both lookups compare names exactly, and
 * findProduct returns the first match or null.
 */
package com.brirotro.sdk.product

class ProductRegistry {
    /**
     * Holds one of the STATE_ constants below and starts as the placeholder.
     */
    var state: Int = STATE_PLACEHOLDER
    var settings: ProductSettings = ProductSettings()

    val products = ArrayList<ProductVersion>()

    fun findProduct(productName: String): ProductVersion? {
        return products.find { it.name == productName }
    }

    fun hasProduct(productName: String): Boolean {
        return products.any { it.name == productName }
    }

    companion object {
        const val STATE_PLACEHOLDER: Int = 0
        const val STATE_SINGLE_PRODUCT: Int = 1
        const val STATE_SUITE: Int = 2
    }
}
