/*
 * Keeps one ongoing notification in step with the current messages and the connection state.
 * register subscribes to MessageBus and creates the notification channels. After that, every
 * message add, remove or update and every connect or disconnect calls updateNotification, which
 * rebuilds title, icon and text from all messages. unregister removes the listener and cancels the
 * notification. The connected flag is shared state, set only by the channel callbacks and by
 * setConnected.
 */
package com.brirotro.sdk.notification;

import android.content.Context;

import com.dorsaza.app.digistatgateway.R;

import com.dorsaza.app.digistatgateway.message.Message;
import com.dorsaza.app.digistatgateway.network.channel.IWriter;
import com.brirotro.sdk.channel.WriterListener;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import com.brirotro.sdk.message2.MessageBus;
import com.brirotro.sdk.message2.MessageListener;

import java.util.Comparator;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public final class NotificationController implements MessageListener, WriterListener {
   /**
    * Starts false, so until onConnected runs the title and icon show the disconnected state.
    */
   public boolean connected;
   @NotNull
   public final Context context;
   @NotNull
   public final NotificationHelper notifier;

   public NotificationController(@NotNull Context ctx) {
      Intrinsics.checkNotNullParameter(ctx, "ctx");
      this.context = ctx;
      this.notifier = new NotificationHelper();
   }

   public final boolean isConnected() {
      return this.connected;
   }

   public final void setConnected(boolean connected) {
      this.connected = connected;
   }

   @NotNull
   public final Context getContext() {
      return this.context;
   }

   public final void register() {
      MessageBus.Companion.addListener(this);
      this.notifier.createNotificationChannels(this.context);
   }

   @Override
   public void onMessageAdded(@NotNull Message message) {
      Intrinsics.checkNotNullParameter(message, "message");
      this.updateNotification();
   }

   @Override
   public void onMessageRemoved(@NotNull Message message) {
      Intrinsics.checkNotNullParameter(message, "message");
      this.updateNotification();
   }

   @Override
   public void onMessageUpdated(@NotNull Message old, @NotNull Message message) {
      Intrinsics.checkNotNullParameter(old, "old");
      Intrinsics.checkNotNullParameter(message, "message");
      this.updateNotification();
   }

   @Override
   public void onConnected(@NotNull IWriter chan) {
      Intrinsics.checkNotNullParameter(chan, "chan");
      this.connected = true;
      this.updateNotification();
   }

   @Override
   public void onDisconnected(@NotNull IWriter chan) {
      Intrinsics.checkNotNullParameter(chan, "chan");
      this.connected = false;
      this.updateNotification();
   }

   /**
    * Rebuilds everything from MessageBus.all() on each call, so the callbacks' message arguments
    * are never used.
    */
   public final void updateNotification() {
      Iterable messages = MessageBus.Companion.all();
      Comparator comparator = new SeverityComparator();
      // Sorting first lists the collected texts in the order SeverityComparator gives.
      messages = CollectionsKt.sortedWith(messages, comparator);
      int notifCount = 0;
      boolean showCriticalWarning = false;
      boolean showCrisisCall = false;
      String criticalMessages = "";
      Iterator iterator = messages.iterator();

      // Collect the texts of all high-severity and call messages.
      while(iterator.hasNext()) {
         Message m = (Message)iterator.next();
         switch (m.getSeverity()) {
            case MESSAGE_SEVERITY_HIGH:
            case MESSAGE_SEVERITY_CALL:
               // Entries are joined with newlines; for example, two matching messages "A" and "B"
               // give "A\nB" and notifCount 2.
               if (notifCount > 0) {
                  criticalMessages = criticalMessages + "\n";
               }

               criticalMessages = criticalMessages + m.getText();
               ++notifCount;
         }
      }

      iterator = messages.iterator();

      // A second pass sets one flag per kind; the CALL case falls into an empty default, so it has
      // the same effect as a break.
      while(iterator.hasNext()) {
         Message m = (Message)iterator.next();
         switch (m.getSeverity()) {
            case MESSAGE_SEVERITY_HIGH:
               showCriticalWarning = true;
               break;
            case MESSAGE_SEVERITY_CALL:
               showCrisisCall = true;
            default:
         }
      }

      String title = this.connected ? this.context.getString(R.string.app_name) + " - " + this.context.getString(com.dorsaza.app.digistatgateway.R.string.service_connected) : this.context.getString(R.string.app_name) + " - " + this.context.getString(com.dorsaza.app.digistatgateway.R.string.service_disconnected);
      int iconResource;
      int iconResourceWhiteOreo;
      // A disconnected state overrides any warning. When connected, a single HIGH or CALL message
      // is enough to switch to the warning icons.
      if (this.connected) {
         if (!showCriticalWarning && !showCrisisCall) {
            iconResource = com.dorsaza.app.digistatgateway.R.drawable.oknotif;
            iconResourceWhiteOreo = com.dorsaza.app.digistatgateway.R.drawable.oknotif_white_oreo;
         } else {
            iconResource = com.dorsaza.app.digistatgateway.R.drawable.warningnotif;
            iconResourceWhiteOreo = com.dorsaza.app.digistatgateway.R.drawable.warningnotif_white_oreo;
         }
      } else {
         iconResource = com.dorsaza.app.digistatgateway.R.drawable.disconnectednotif;
         iconResourceWhiteOreo = com.dorsaza.app.digistatgateway.R.drawable.disconnectednotif_white_oreo;
      }

      String text;
      // With 0 matching messages the text is "", with 1 it is that message's text, and with more
      // than 1 it is the generic string.
      if (notifCount > 1) {
         text = this.context.getString(com.dorsaza.app.digistatgateway.R.string.notification_multiple);
      } else {
         text = criticalMessages;
      }

      Intrinsics.checkNotNull(text);
      // The joined list is passed as the last argument only when there is more than one message,
      // since for a single message it is already the text.
      this.notifier.showDefaultNotification(this.context, iconResource, iconResourceWhiteOreo, title, text, notifCount > 1 ? criticalMessages : "");
   }

   /**
    * Call this after register; it stops the updates and then removes the notification.
    */
   public final void unregister() {
      MessageBus.Companion.removeListener(this);
      this.notifier.cancelNotification(this.context);
   }
}
