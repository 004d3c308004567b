package com.renveno.meghavani.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON: filled by the account, chat and broadcast work. */
public class SignalingService extends Service {
    public static void start(Context ctx) { }
    public static void setActivePeer(String uid) { }
    public static int messageNotifId(String uid) { return 0; }
    public static int callNotifId(String uid) { return 0; }
    @Override public IBinder onBind(Intent intent) { return null; }
}
