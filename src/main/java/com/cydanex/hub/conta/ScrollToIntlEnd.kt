package com.cydanex.hub.conta

import androidx.compose.foundation.ScrollState

// Rola até o fim da tela quando o atalho internacional foi pedido.

suspend fun scrollToIntlEnd(vm: CheckoutViewModel, scroll: ScrollState) {
    // consumir() runs first, so the request is cleared even when intlCheckout is off.
    if (!IntlAtalho.consumir() || !vm.config.intlCheckout) return
    kotlinx.coroutines.delay(450)
    scroll.animateScrollTo(scroll.maxValue)
}
