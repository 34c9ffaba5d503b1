package com.cydanex.hub.conta;

public final class R {
  private R() {}
}
