/*
 * Buffers log calls in memory and writes them to the event log on background threads, so callers
 * never wait for the write. Each logging method turns its level into a numeric severity with
 * severityOf, and the Throwable variants also fold the error text and stack trace into the
 * message. enqueue appends a LogEntry to the shared pending queue and starts a drain thread only
 * when no drain is busy. drainQueue then writes and removes entries from the head until the queue
 * is empty. minLevel is only stored and returned through getConfig/setConfig, and none of the
 * logging methods here read it.
 */
package com.brirotro.sdk.logging;

import android.content.Context;

import com.ralvenex.myco.eventlog.AscomEventLog;
import kotlin.jvm.internal.Intrinsics;
import com.brirotro.sdk.log.LogLevel;
import com.brirotro.sdk.log.Logger;
import com.brirotro.sdk.log.StackTraceKt;
import com.brirotro.sdk.util5.ContextHolder;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AsyncEventLogger implements Logger {
   /**
    * Looked up again for every entry during draining; when it yields no Context, the entry is
    * removed without being written.
    */
   @NotNull
   public final ContextHolder logContext;
   @NotNull
   public LogLevel.Level minLevel;
   /**
    * Set by enqueue before it starts a thread and by each drain iteration, and cleared only when a
    * drain loop finds the queue empty.
    */
   @NotNull
   public final AtomicBoolean flushing;
   /**
    * FIFO queue with its head at index 0; a Vector, so each single get, add and remove is
    * synchronized on the vector itself.
    */
   @NotNull
   public Vector<AsyncEventLogger.LogEntry> pending;

   /**
    * The queue starts empty and flushing starts false, so the first enqueue always starts a drain
    * thread.
    */
   public AsyncEventLogger(@NotNull ContextHolder context, @NotNull LogLevel.Level minLevel) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(minLevel, "minLevel");
      this.logContext = context;
      this.minLevel = minLevel;
      this.flushing = new AtomicBoolean(false);
      this.pending = new Vector();
   }

   /**
    * Starts a new unnamed thread on every call, so enqueue alone decides how many drains run.
    */
   public final void startDrainThread() {
      new Thread(() -> drainQueue(this)).start();
   }

   // Writes queued entries to the event log until the queue is empty.
   public static final void drainQueue(AsyncEventLogger logger) {
      // The size is checked again after each removal, so entries added during a drain are picked
      // up by the same loop.
      while(logger.pending.size() != 0) {
         logger.flushing.set(true);

         try {
            // The head is only read here; it stays in the queue until the write has been
            // attempted.
            AsyncEventLogger.LogEntry data = logger.pending.get(0);
            Context context = logger.logContext.getContext();
            // With no Context the write is skipped, but the entry is still removed below, so it is
            // dropped rather than retried.
            if (context != null) {
               AscomEventLog.getInstance(context).logSession(data.getLogTag(), data.getLevel(), data.getMessage());
            }

            // The head is removed only after the write attempt. pending therefore stays non-empty
            // during the write, and a concurrent enqueue sees a busy drain instead of starting
            // another thread.
            logger.pending.remove(0);
         } catch (Exception e) {
            // A failed write also discards the head, so one bad entry can't block the queue
            // forever; the size check keeps remove(0) from throwing on an empty Vector.
            if (logger.pending.size() != 0) {
               logger.pending.remove(0);
            }
         }
      }

      // Once this is false, the next enqueue sees an idle drain and starts a new thread.
      logger.flushing.set(false);
   }

   /**
    * Does nothing, so entries already queued keep draining after close.
    */
   @Override
   public void close() {
   }

   @Override
   public void logWarn(@NotNull String tag, @NotNull String msg) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(msg, "msg");
      // Warnings are stored with severity 3.
      this.enqueue(tag, this.severityOf(LogLevel.Level.W), msg);
   }

   @Override
   @NotNull
   public LogLevel.Level getConfig() {
      return this.minLevel;
   }

   @Override
   public void setConfig(@NotNull LogLevel.Level level) {
      Intrinsics.checkNotNullParameter(level, "<set-?>");
      this.minLevel = level;
   }

   @Override
   public void logError(@NotNull String tag, @NotNull String msg) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(msg, "msg");
      this.enqueue(tag, this.severityOf(LogLevel.Level.E), msg);
   }

   @Override
   public void logVerbose(@NotNull String tag, @NotNull String msg) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(msg, "msg");
      this.enqueue(tag, this.severityOf(LogLevel.Level.V), msg);
   }

   @Override
   public void logDebug(@NotNull String tag, @NotNull String msg) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(msg, "msg");
      this.enqueue(tag, this.severityOf(LogLevel.Level.D), msg);
   }

   @Override
   public void logInfo(@NotNull String tag, @NotNull Throwable e, @NotNull String msg) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(e, "ex");
      Intrinsics.checkNotNullParameter(msg, "msg");
      // Message format: msg, then " [err: ", then the exception message or "unknown error", then
      // "] " and the formatted trace; for example "send failed [err: unknown error] <trace>" when
      // getMessage() is null.
      this.enqueue(tag, this.severityOf(LogLevel.Level.I), msg + " [err: " + (e.getMessage() != null ? e.getMessage() : "unknown error") + "] " + StackTraceKt.formatStackTrace(this, e));
   }

   @Override
   public void logVerbose(@NotNull String tag, @NotNull Throwable e, @NotNull String msg) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(e, "ex");
      Intrinsics.checkNotNullParameter(msg, "msg");
      // Verbose has no case of its own in severityOf, so it falls to the default severity 5.
      this.enqueue(tag, this.severityOf(LogLevel.Level.V), msg + " [err: " + (e.getMessage() != null ? e.getMessage() : "unknown error") + "] " + StackTraceKt.formatStackTrace(this, e));
   }

   @Override
   public void logError(@NotNull String tag, @NotNull Throwable e, @NotNull String msg) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(e, "ex");
      Intrinsics.checkNotNullParameter(msg, "msg");
      this.enqueue(tag, this.severityOf(LogLevel.Level.E), msg + " [err: " + (e.getMessage() != null ? e.getMessage() : "unknown error") + "] " + StackTraceKt.formatStackTrace(this, e));
   }

   @Override
   public void logWarn(@NotNull String tag, @NotNull Throwable e, @NotNull String msg) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(e, "ex");
      Intrinsics.checkNotNullParameter(msg, "msg");
      this.enqueue(tag, this.severityOf(LogLevel.Level.W), msg + " [err: " + (e.getMessage() != null ? e.getMessage() : "unknown error") + "] " + StackTraceKt.formatStackTrace(this, e));
   }

   @Override
   public void logInfo(@NotNull String tag, @NotNull String msg) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(msg, "msg");
      this.enqueue(tag, this.severityOf(LogLevel.Level.I), msg);
   }

   @Override
   public void logDebug(@NotNull String tag, @NotNull Throwable e, @NotNull String msg) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(e, "ex");
      Intrinsics.checkNotNullParameter(msg, "msg");
      this.enqueue(tag, this.severityOf(LogLevel.Level.D), msg + " [err: " + (e.getMessage() != null ? e.getMessage() : "unknown error") + "] " + StackTraceKt.formatStackTrace(this, e));
   }

   /**
    * synchronized on this, so two enqueue calls can't both run the check below at once; drainQueue
    * does not take this lock.
    */
   public final synchronized void enqueue(@NotNull String tag, int level, @NotNull String msg) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(msg, "msg");
      // A new drain thread is only needed when none is currently working on a non-empty queue.
      boolean shouldStartThread = true;
      // Three cases: an empty queue starts a thread; a non-empty queue with flushing false starts
      // one; only a non-empty queue with flushing true skips it. For example, with 2 entries
      // pending and a drain running, the third entry is just appended.
      if (this.pending.size() != 0 && this.flushing.get()) {
         shouldStartThread = false;
      }

      // The entry is added after the check, so the size tested above is the queue as it was before
      // this call.
      this.pending.add(new AsyncEventLogger.LogEntry(tag, level, msg));
      if (shouldStartThread) {
         // The flag is set before the thread runs, so calls that arrive in between see a non-empty
         // queue with flushing true and don't start a second thread.
         this.flushing.set(true);
         this.startDrainThread();
      }

   }

   @NotNull
   public final ContextHolder getLogContext() {
      return this.logContext;
   }

   @NotNull
   public final Vector<AsyncEventLogger.LogEntry> getPending() {
      // Returns the live queue that the drain reads, so changes made through it affect what gets
      // written.
      return this.pending;
   }

   public final void setPending(@NotNull Vector<AsyncEventLogger.LogEntry> pending) {
      Intrinsics.checkNotNullParameter(pending, "<set-?>");
      // drainQueue reads logger.pending again on every step, so a running drain switches to the
      // new vector at once.
      this.pending = pending;
   }

   // Maps a log level to the severity value expected by the event log.
   public final int severityOf(@NotNull LogLevel.Level logLevel) {
      switch (logLevel) {
         case I:
         case D:
            return 4;
         case W:
            return 3;
         case E:
            return 2;
         default:
            return 5;
      }
   }

   /**
    * Immutable value for one queued log call; equals and hashCode compare tag, severity and msg
    * together.
    */
   public static final class LogEntry {
      @NotNull
      public final String tag;
      public final int severity;
      @NotNull
      public final String msg;

      public LogEntry(@NotNull String tag, int severity, @NotNull String msg) {
         Intrinsics.checkNotNullParameter(tag, "tag");
         Intrinsics.checkNotNullParameter(msg, "msg");
         this.tag = tag;
         this.severity = severity;
         this.msg = msg;
      }

      @NotNull
      public final String getTag() {
         return this.tag;
      }

      public final int getSeverity() {
         return this.severity;
      }

      @NotNull
      public final String getMsg() {
         return this.msg;
      }

      @NotNull
      public final AsyncEventLogger.LogEntry copy(@NotNull String tag, int severity, @NotNull String msg) {
         Intrinsics.checkNotNullParameter(tag, "tag");
         Intrinsics.checkNotNullParameter(msg, "msg");
         return new AsyncEventLogger.LogEntry(tag, severity, msg);
      }

      /**
       * Each bit of mask keeps one field from entry in place of the argument: 1 keeps tag, 2 keeps
       * severity, 4 keeps msg. For example, mask 5 keeps tag and msg and takes the given severity;
       * marker is not read.
       */
      public static AsyncEventLogger.LogEntry copy$default(AsyncEventLogger.LogEntry entry, String tag, int severity, String msg, int mask, Object marker) {
         if ((mask & 1) != 0) {
            tag = entry.tag;
         }

         if ((mask & 2) != 0) {
            severity = entry.severity;
         }

         if ((mask & 4) != 0) {
            msg = entry.msg;
         }

         return entry.copy(tag, severity, msg);
      }

      @Override
      @NotNull
      public String toString() {
         // The printed label is AscomLogData, not the class name.
         return "AscomLogData(tag=" + this.tag + ", severity=" + this.severity + ", msg=" + this.msg + ")";
      }

      @Override
      public int hashCode() {
         int result = this.tag.hashCode();
         // Combines the three field hashes with multiplier 31, in the same field order that equals
         // checks.
         result = result * 31 + Integer.hashCode(this.severity);
         result = result * 31 + this.msg.hashCode();
         return result;
      }

      @Override
      public boolean equals(@Nullable Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof AsyncEventLogger.LogEntry)) {
            return false;
         } else {
            AsyncEventLogger.LogEntry entry = (AsyncEventLogger.LogEntry)other;
            if (!Intrinsics.areEqual(this.tag, entry.tag)) {
               return false;
            } else if (this.severity != entry.severity) {
               return false;
            } else {
               return Intrinsics.areEqual(this.msg, entry.msg);
            }
         }
      }

      /**
       * getMessage, getLevel and getLogTag return the same fields as getMsg, getSeverity and
       * getTag; drainQueue uses these three.
       */
      @NotNull
      public final String getMessage() {
         return this.msg;
      }

      public final int getLevel() {
         return this.severity;
      }

      @NotNull
      public final String getLogTag() {
         return this.tag;
      }
   }
}
