package net.elmetra.westtraveltv.hisense;

public final class BuildConfig
{
  public final static boolean DEBUG = true;
}
