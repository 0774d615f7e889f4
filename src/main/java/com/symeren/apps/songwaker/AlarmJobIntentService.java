/*
 * Does alarm scheduling as queued background work: enqueueWork hands an intent to the service,
 * onHandleWork checks its action, and setLaunchAlarm schedules or cancels the alarm based on a
 * stored flag.
 */
package com.symeren.apps.songwaker;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

public class AlarmJobIntentService extends JobIntentService {

    /**
     * Must stay the same for every enqueue of this class, because JobIntentService ties queued
     * work to one job ID per service.
     */
    private static final int JOB_ID = 1022;

    public static void enqueueWork(Context ctxt, Intent intent) {
        enqueueWork(ctxt, AlarmJobIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            // Calling equalsIgnoreCase on the literal gives false rather than throwing when the
            // intent has no action, so any other intent is ignored.
            if("com.symeren.apps.songwaker.intent.action.SET.ALARMS".equalsIgnoreCase(intent.getAction())){
                setLaunchAlarm();
            }
        } catch (Exception ex) {
            ClassUtils.showLogger(ex);
        }
    }

    public void setLaunchAlarm(){
        ClassUtils.showLogger("AlarmJobIntentService  setLaunchAlarm() Entered 1");
        try{
           // A missing "bstart" key counts as true, so alarms are scheduled unless the flag has
           // been stored as false.
           if(ClassUtils.getSharedPref(getApplicationContext()).getBoolean("bstart", true)){
               ClassUtils.showLogger("AlarmJobIntentService  setLaunchAlarm() Entered 2");
               MyAlarmReceiver.setAlarm("com.symeren.apps.songwaker.intent.action.SET.ALARMS", getApplicationContext());
           }else{
               MyAlarmReceiver.cancelAlarm("com.symeren.apps.songwaker.intent.action.SET.ALARMS", getApplicationContext());
               ClassUtils.showLogger("AlarmJobIntentService  setLaunchAlarm() Entered 3");
           }
        }catch(Exception ex){
            ClassUtils.showLogger(ex);
        }
    }
}
