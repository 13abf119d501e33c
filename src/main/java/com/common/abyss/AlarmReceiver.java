/*
 * Turns a scheduled alarm broadcast into a status-bar notification.
 * SDKCommonMethod.registerLocalNotification schedules a "VIDEO_TIMER" broadcast that carries the
 * text, the time, a notification id and the activity to open. When it fires, onReceive reads those
 * extras, makes sure the "Alarm" channel exists, and posts a notification whose tap launches that
 * activity. Broadcasts with any other action are ignored.
 */
package com.common.abyss;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Reassigned on every "VIDEO_TIMER" broadcast, so it holds the NotificationManager from the
     * last one received.
     */
    public static NotificationManager manager;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals("VIDEO_TIMER")) // 定时器信号
        {
            // The id is the notifyId value at scheduling time, so alarms scheduled between two
            // clearAllNotify calls post under distinct ids; a later notify with an id already
            // shown replaces that notification.
            int id = intent.getIntExtra("id",0);
            long time = intent.getLongExtra("time",0);
            String msg = intent.getStringExtra("msg");
            String title = intent.getStringExtra("title");
            String ticker = intent.getStringExtra("ticker");
            String packageName = intent.getStringExtra("opkn");
            String className = intent.getStringExtra("cn");

            manager =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from Android 8.0 (API 26). There the builder's
            // "Alarm" channel id must be registered before posting, and registering the same id
            // again does not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("Alarm", "game notify", NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
            }

            // The channel is already registered at this point, but without both names nothing is
            // posted.
            if (packageName == null || className == null){
                Log.e("","packageName or className is null");
                return;
            }
            Intent launchIntent = new Intent();
            // SINGLE_TOP reuses the target activity when it is already on top of its task instead
            // of stacking a new copy.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ComponentName name = new ComponentName(packageName,className);
            launchIntent.setComponent(name);
            // All notifications use request code 0 for this PendingIntent, so they share one slot;
            // FLAG_UPDATE_CURRENT keeps that slot but refreshes its intent data.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(context.getApplicationContext(), 0, launchIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(),"Alarm");
            // 弹窗标题设置
            builder.setContentTitle(title)
                    // 弹窗内容
                    .setContentText(msg)
                    //点击后的行为，setAutoCancel
                    .setAutoCancel(true)
                    //通知的优先级
                    .setPriority(Notification.PRIORITY_HIGH)
                    //提示信息
                    .setTicker(ticker)
                    //设置点击之后的意图
                    .setContentIntent(pendingIntent)
                    //设置小图标
                    .setSmallIcon(R.drawable.icon_notify_small)
                    //设置通知提醒的数量
                    .setNumber(1)
                    //设置通知显示的时间,毫秒
                    .setWhen(time)
                    .setDefaults(Notification.DEFAULT_ALL);

            Notification notification = builder.build();
            manager.notify(id, notification);
        }
    }
}
