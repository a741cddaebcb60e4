/*
 * Receives callbacks when a message is added to, removed from or replaced in a store; a
 * replacement passes both the old and new messages.
 */
package com.brirotro.sdk.message2;

import com.dorsaza.app.digistatgateway.message.Message;

import org.jetbrains.annotations.NotNull;

public interface MessageListener {
   void onMessageAdded(@NotNull Message message);

   void onMessageRemoved(@NotNull Message message);

   void onMessageUpdated(@NotNull Message oldMessage, @NotNull Message newMessage);
}
