/*
 * Walks a directory tree, handing each path to a callback, and packs a list of files into one zip
 * archive. Each walker builds a Function1 that invoke*Callback backs and apply*Action applies to
 * every path in the stream. An Exception inside a callback is logged and that path skipped so the
 * walk goes on, while a failure of the walk itself propagates once the stream is closed. zipFiles
 * nests one try/finally per stream so each one is closed even when a copy fails.
 */
package com.brirotro.sdk.util5;

import com.brirotro.sdk.log.Logs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

public final class FilesKt {
   /**
    * Files.walk visits the root itself first and then everything below it, depth first; it throws
    * IOException at once if the root cannot be opened.
    */
   public static final void forEachFile(@NotNull Path path, @NotNull Function1<? super File, Unit> callback) throws IOException {
      // The stream holds open directory handles and must be closed, so the finally block passes it
      // to AutoCloseableKt.closeFinally together with any failure.
      Stream<Path> stream = Files.walk(path);
      Throwable failure = null;
      try {
         Function1<Path, Unit> action = it -> invokeFileCallback(callback, it);
         stream.forEach(it -> applyFileAction(action, it));
      } catch (Throwable e) {
         failure = e;
         // Recording the failure before rethrowing lets closeFinally add a close failure to it as
         // suppressed instead of replacing it.
         throw e;
      } finally {
         kotlin.jdk7.AutoCloseableKt.closeFinally(stream, failure);
      }
   }

   /**
    * Catches Exception only: a callback exception is logged under Path.each and the walk moves on,
    * while an Error still escapes. toFile throws for a path outside the default file system, which
    * is logged the same way.
    */
   public static final Unit invokeFileCallback(Function1 callback, Path path) {
      try {
         File file = path.toFile();
         callback.invoke(file);
      } catch (Exception e) {
         Logs.LogDispatcher.error("Path.each", e, "");
      }
      return Unit.INSTANCE;
   }

   public static final void applyFileAction(Function1 action, Object path) {
      action.invoke(path);
   }

   /**
    * Same walk and close handling as forEachFile, but each path reaches the callback with its
    * BasicFileAttributes instead of as a File.
    */
   public static final void forEachFileAttributes(@NotNull Path path, @NotNull Function2<? super Path, ? super BasicFileAttributes, Unit> callback) throws IOException {
      Stream<Path> stream = Files.walk(path);
      Throwable failure = null;
      try {
         Function1<Path, Unit> action = it -> invokeAttributesCallback(callback, it);
         stream.forEach(it -> applyAttributesAction(action, it));
      } catch (Throwable e) {
         failure = e;
         throw e;
      } finally {
         kotlin.jdk7.AutoCloseableKt.closeFinally(stream, failure);
      }
   }

   public static final Unit invokeAttributesCallback(Function2 callback, Path path) {
      try {
         // If the attributes cannot be read, for example because the file was deleted after the
         // walk listed it, the failure is logged under Path.eachAttr and the callback is skipped
         // for that path.
         BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
         callback.invoke(path, attributes);
      } catch (Exception e) {
         Logs.LogDispatcher.error("Path.eachAttr", e, "");
      }
      return Unit.INSTANCE;
   }

   public static final void applyAttributesAction(Function1 action, Object path) {
      action.invoke(path);
   }

   public static final void zipFiles(@NotNull File zipFile, @NotNull List<String> files) throws IOException {
      try {
         // If zipFile already exists this does nothing and the FileOutputStream below truncates
         // it; a missing parent directory makes this throw IOException.
         zipFile.createNewFile();
         ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
         Throwable zipFailure = null;

         try {
            // An empty list still gives a valid archive with no entries once zos is closed.
            Iterator<String> iterator = files.iterator();

            while(iterator.hasNext()) {
               String fileName = iterator.next();
               // Each name is opened as a path; a missing file throws FileNotFoundException, which
               // ends the loop, closes the streams and leaves a partial archive on disk.
               FileInputStream input = new FileInputStream(fileName);
               Throwable inputFailure = null;

               try {
                  BufferedInputStream buffered = new BufferedInputStream(input);
                  Throwable bufferedFailure = null;

                  try {
                     // Only the base name becomes the entry name, so two files of the same name
                     // from different folders make putNextEntry throw a ZipException for the
                     // duplicate; putNextEntry also closes the previous entry before the
                     // 1024-byte-buffer copy.
                     zos.putNextEntry(new ZipEntry((new File(fileName)).getName()));
                     kotlin.io.ByteStreamsKt.copyTo(buffered, zos, 1024);
                  } catch (Throwable e) {
                     bufferedFailure = e;
                     throw e;
                  } finally {
                     // Handed to CloseableKt.closeFinally innermost first: buffered, then input,
                     // then zos, each with the failure seen so far.
                     kotlin.io.CloseableKt.closeFinally(buffered, bufferedFailure);
                  }
               } catch (Throwable e) {
                  inputFailure = e;
                  throw e;
               } finally {
                  kotlin.io.CloseableKt.closeFinally(input, inputFailure);
               }
            }
         } catch (Throwable e) {
            zipFailure = e;
            throw e;
         } finally {
            // Closing zos writes the archive's central directory; an archive left unclosed is not
            // a readable zip.
            kotlin.io.CloseableKt.closeFinally(zos, zipFailure);
         }
      } catch (Exception e) {
         // Every failure is logged under File.zip and then rethrown, so callers still see it.
         Logs.LogDispatcher.error("File.zip", e, "");
         throw e;
      }
   }
}
