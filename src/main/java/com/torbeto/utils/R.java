package com.torbeto.utils;

public final class R {
  public final static class id {
    public final static int position=0x7F050000;
  }
}
