/*
 * Schedules exact wake-up alarms that lock the device through the device policy service.
 * setupAlarm arms the first alarm startInterval minutes ahead and announces it with a toast. Each
 * firing reaches onReceive, which arms the next alarm repeat minutes ahead, using the value
 * carried in the intent, and then locks. cancelAlarm builds an intent with the same component,
 * action and request code, which AlarmManager treats as matching, so it removes whichever alarm is
 * pending.
 */
package com.zalrobex.takeitback.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.widget.Toast;

import com.zalrobex.takeitback.AdminReceiver;

import java.util.Random;

public class NotificationEventReceiver extends WakefulBroadcastReceiver {
	
	private static final String ACTION_START_NOTIFICATION_SERVICE = "ACTION_START_NOTIFICATION_SERVICE";
	private static final String EXTRA_REPEAT = "repeat";
	
	
	/**
	 * Each message has one underscore, which setupAlarm replaces with the minute count.
	 */
	final String [] messages = {"Success… wait and see what happens in _ minutes.",
			"Be ready to have your device back in _ minutes.",
			"Your device will be locked in _ minutes.",
			"Relax... your device will lock by itself in _ minutes.",
			"Let’s go.. Use the device before it locks in _ minutes. ",
			"Bingo.. we will lock your device in _ minutes. :-)",
			"Stay calm.. device will be locked in _ minutes.",
			"Be patient.. device will be locked in _ minutes."
			};
	   
	 /**
	  * Each method fetches this again before use, so it only holds the most recently obtained
	  * service.
	  */
	 AlarmManager alarmManager = null;
	
	/**
	 * Call the setupAlarm() method with the time in minutes and enjoy 
	 * 
	 * @param context
	 */
	public void setupAlarm(Context context, int startInterval, int repeat) {
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		PendingIntent alarmIntent = getStartPendingIntent(context, repeat);
		// Minutes become milliseconds: a startInterval of 5 gives 5*60*1000 = 300000 ms after now.
		alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()  + startInterval*60* 1000, alarmIntent);

	   Random rndm = new Random();
	   // nextInt gives an index from 0 to length minus one, so any of the messages can be picked.
	   int number = rndm.nextInt(messages.length);
	   String message = messages[number];
	   // With a startInterval of 10, "Your device will be locked in _ minutes." becomes "Your
	   // device will be locked in 10 minutes."
	   message = message.replace("_",String.valueOf(startInterval));
       Toast.makeText(context, message , Toast.LENGTH_LONG).show();

	
	}
	
	/**
	 * Same function to cancel it 
	 * 
	 * @param context
	 */
	public void cancelAlarm(Context context) {
		PendingIntent alarmIntent = getStopPendingIntent(context);
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Removes the pending alarm, so onReceive is no longer called and the repeat chain stops.
		alarmManager.cancel(alarmIntent);
		
		int stringId = context.getApplicationInfo().labelRes;
		
	  Toast.makeText(context,context.getString(stringId)+" is being disabled.", Toast.LENGTH_LONG).show();
		
	}
	
	public void lockMeNow(Context context){
	   ComponentName cn = new ComponentName(context, AdminReceiver.class);
	   DevicePolicyManager mgr =
	       (DevicePolicyManager)context
	                                       .getSystemService(Context.DEVICE_POLICY_SERVICE);
	   
	   
	   // Locking works only while AdminReceiver is an active device admin; otherwise a line is
	   // printed and the device stays unlocked.
	   if (mgr.isAdminActive(cn)) {
		   mgr.lockNow();
		   
	   
	   } else {
		   System.out.println("REC activity else....");
	  
	   }	
   }
	@Override
	public void onReceive(Context context, Intent intent) {
		// Re-arms before locking, so the device locks again every repeat interval until cancelAlarm runs.
		resetAlarm(context, intent.getIntExtra(EXTRA_REPEAT, 1));
		lockMeNow(context);
	}
	private void resetAlarm(Context context, int repeat) {
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		PendingIntent alarmIntent = getStartPendingIntent(context, repeat);
		// RTC_WAKEUP fires even while the device sleeps, the repeat interval after now.
		alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + repeat*60* 1000, alarmIntent);
		
	}
	
	private static PendingIntent getStartPendingIntent(Context context, int repeat) {
		Intent intent = new Intent(context, NotificationEventReceiver.class);
		intent.setAction(ACTION_START_NOTIFICATION_SERVICE);
		// The repeat interval rides along, so onReceive re-arms for it; extras take no part in cancel's match.
		intent.putExtra(EXTRA_REPEAT, repeat);
	 // FLAG_UPDATE_CURRENT reuses a matching PendingIntent but replaces its extras, so the newest
	 // repeat value wins.
	 return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private static PendingIntent getStopPendingIntent(Context context) {
		Intent intent = new Intent(context, NotificationEventReceiver.class);
		intent.setAction(ACTION_START_NOTIFICATION_SERVICE);
		 // FLAG_CANCEL_CURRENT discards any existing matching PendingIntent before making this
		 // one, which still matches the scheduled alarm for cancel.
		 return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
}
