// Stand-in for the Play billing library 1.x, which is not served here and needs Google Play on a
// device. Only the members the app calls. Setup succeeds, the asked SKU is offered, and nothing is
// ever bought: the user stays unpaid.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponse {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener)
    }

    /**
     * Calls the listener at once on the caller's thread, before returning; the real library binds
     * to the Play service and reports setup later, asynchronously.
     */
    fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(BillingResponse.OK)

    fun endConnection() {}

    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(BillingResponse.OK, emptyList())

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) =
        listener.onSkuDetailsResponse(BillingResponse.OK, params.skus.map { SkuDetails(it, params.type) })

    /**
     * Shows no purchase screen and reports USER_CANCELED to the purchases listener before
     * returning; the real library opens Google Play's purchase flow and reports its result later.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        listener?.onPurchasesUpdated(BillingResponse.USER_CANCELED, null)
        return BillingResponse.USER_CANCELED
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(responseCode: Int)
    fun onBillingServiceDisconnected()
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>)
}

class Purchase(val sku: String) {
    class PurchasesResult(val responseCode: Int, val purchasesList: List<Purchase>?)
}

class SkuDetails(val sku: String, val type: String)

class SkuDetailsParams private constructor(val skus: List<String>, val type: String) {
    class Builder internal constructor() {
        private var skus = emptyList<String>()
        private var type = BillingClient.SkuType.INAPP
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails?) {
    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
