package com.cydanex.hub.loja;

public final class R {
  private R() {}
}
