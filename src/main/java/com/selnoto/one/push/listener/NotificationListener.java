/*
 * Single callback through which a Notification object is handed to implementers.
 */
package com.selnoto.one.push.listener;

import com.selnoto.one.push.Notification;

public interface NotificationListener {
    public void onNotification(Notification notification);
}
