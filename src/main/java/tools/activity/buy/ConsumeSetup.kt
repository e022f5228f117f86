package tools.activity.buy

import ir.cafebazaar.poolakey.callback.ConsumeCallback

/** Consumes a product and ignores both the success and the failure result. */
internal object ConsumeSetup : (ConsumeCallback) -> Unit {
  /**
   * Empty handlers go to both registration calls, so no outcome triggers further work.
   */
  override fun invoke(consumeProduct: ConsumeCallback) {
    consumeProduct.consumeSucceed { }
    consumeProduct.consumeFailed { }
  }
}
