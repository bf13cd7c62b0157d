/*
 * Game activity that loads its native libraries once per process and registers a charge handler
 * when created.
 */
package net.elmetra.westtraveltv;

import android.os.Bundle;

import net.elmetra.charge.txpay.ChargeTxpay;

import org.elmetra.lib.GameActivity;
import org.elmetra.lib.GameCharge;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WesttravelTVActivity extends GameActivity
{
  private static final Logger 			 msLogger = LoggerFactory.getLogger(WesttravelTVActivity.class);

  /**
   * Runs once when the class is initialized, before any instance exists. System.loadLibrary throws
   * UnsatisfiedLinkError for a library it cannot find, which fails class initialization.
   */
  static
  {
    System.loadLibrary("gnustl_shared");
    System.loadLibrary("openal");
    System.loadLibrary("hge");
    System.loadLibrary("MyGUIEngine");
    System.loadLibrary("appWindow");
    System.loadLibrary("game");
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // Registered after super.onCreate. The handler is given a reference to this activity.
    GameCharge.getInstance().registAction("TXZF", new ChargeTxpay(this));
    
    msLogger.info(WesttravelTVActivity.class.getName() + "#onCreate()");
  }
  
  @Override
  protected void onDestroy()
  {
    msLogger.info(WesttravelTVActivity.class.getName() + "#onDestroy()");
    super.onDestroy();
  }
}
