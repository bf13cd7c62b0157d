package cn.hzgames.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the multiscreen service of the outside package, which can't be had here. The app
 * only starts it, so this is a plain service that can be started and offers no binding.
 */
public class MultiscreenService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
