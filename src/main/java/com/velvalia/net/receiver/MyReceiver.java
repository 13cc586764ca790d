/*
 * Shows the string extra "ret" of each received broadcast as a short toast, using the context the
 * broadcast arrives with.
 */
package com.velvalia.net.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String ret = intent.getStringExtra("ret");
		
		Toast.makeText(context, ret, Toast.LENGTH_SHORT).show();
	}

}
