/*
 * Turns a broadcast into a notification: the channel id and message text come from the intent
 * extras, NotificationHelper builds the notification from them, and the helper's manager posts it.
 */
package com.telvavan.dialogoengkor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import notification.NotificationHelper;

public class AlertReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {

    String channelId = intent.getStringExtra("channel");
    String message = intent.getStringExtra("toastMessage");

    NotificationHelper notificationHelper = new NotificationHelper(context, message, channelId);
    NotificationCompat.Builder wakemeNotification =  notificationHelper.getChannelNotification();

    // The fixed id 1 means each new alert replaces any earlier notification still showing under
    // that id.
    notificationHelper.getManager().notify(1,wakemeNotification.build());
  }
}
