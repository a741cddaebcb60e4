/*
 * Swapping the arguments, b's severity before a's, reverses the natural ordering of severity
 * values for sorting.
 */
package com.brirotro.sdk.notification;

import com.dorsaza.app.digistatgateway.message.Message;
import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

// Orders messages by descending severity.
public final class SeverityComparator<T> implements Comparator {
   @Override
   public final int compare(Object a, Object b) {
      return ComparisonsKt.compareValues(((Message)b).getSeverity(), ((Message)a).getSeverity());
   }
}
