package com.cydanex.hub.conta

// Ação de recarregar o checkout, passada como referência ao método do view model.
internal fun carregarCheckout(model: CheckoutViewModel): () -> Unit = model::carregar
