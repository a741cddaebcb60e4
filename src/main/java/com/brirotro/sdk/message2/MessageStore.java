/*
 * Abstracts a message collection: list every message, push one, and remove a given message or one
 * by id, reporting whether anything was removed.
 */
package com.brirotro.sdk.message2;

import com.dorsaza.app.digistatgateway.message.Message;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface MessageStore {
   @NotNull
   List<Message> all();

   boolean remove(@NotNull Message message);

   boolean removeById(long id);

   void push(@NotNull Message message);
}
