/*
 * Reacts to a broadcast by starting a multiscreen service. If an external package is installed,
 * its service is started by action name. Otherwise the current time is saved in preferences and
 * the service bundled in this app is started.
 */
package net.elmetra.westtraveltv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import cn.hzgames.service.MultiscreenService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BootComplete extends BroadcastReceiver
{
  @Override
  public void onReceive(Context tContext, Intent tIntent)
  {
    // isAvailable returns false whenever the package lookup throws, so a missing package falls
    // through to the bundled service.
    if (isAvailable(tContext, "cn.hzgames.multiscreen")) 
    {
        Intent startServiceIntent = new Intent("cn.hzgames.service.remote.MultiscreenService");
        tContext.startService(startServiceIntent);
    }
    else
    {
        // The time is stored as text in the pattern year-month-day hour:minute:second under the
        // key timestamp. commit writes it synchronously, before the service is started.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SharedPreferences tSharedPreferences = tContext.getSharedPreferences("boot", Context.MODE_PRIVATE);
        SharedPreferences.Editor tEditor = tSharedPreferences.edit();
        tEditor.putString("timestamp", sDateFormat.format(new Date()));
        tEditor.commit();
        
        Intent startServiceIntent = new Intent(tContext, MultiscreenService.class);
        tContext.startService(startServiceIntent);
    }
  }
  
  private boolean isAvailable(Context tContext, String packagename)
  {
      try
      {
          // getPackageInfo throws when the package is not installed, and the catch turns that and
          // any other failure into false.
          PackageInfo info = tContext.getPackageManager().getPackageInfo(packagename, 0);
          return info != null;
      }
      catch (Exception e)
      {
          return false;
      }
  }
}
