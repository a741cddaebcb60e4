/*
 * Builds debugging views of a suspended coroutine frame from the DebugMetadata annotation on its
 * continuation class, read by reflection. Both internal functions first reject metadata newer than
 * version 1 through checkVersion. They then turn the frame's private label field into a zero-based
 * index, so that index can select a line number or match entries in indexToLabel.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.brirotro.sdk.coroutines2

import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata
import kotlin.coroutines.jvm.internal.ModuleNameRetriever

private const val DEBUG_METADATA_VERSION: Int = 1

private fun checkVersion(expected: Int, actual: Int) {
  check(actual <= expected) {
    "Debug metadata version mismatch. Expected: $expected, got $actual. Please update the Kotlin standard library."
  }
}

private fun BaseContinuationImpl.getDebugMetadata(): DebugMetadata? =
  javaClass.getAnnotation(DebugMetadata::class.java)

/**
 * Reads the private label field by reflection and subtracts one: a stored 3 gives 2, a non-Int
 * value gives -1, and any reflection failure also yields -1, which callers treat as no position.
 */
private fun BaseContinuationImpl.getLabel(): Int {
  return try {
    val field = javaClass.getDeclaredField("label")
    field.isAccessible = true
    val value = field.get(this)
    ((value as? Int) ?: 0) - 1
  } catch (e: Exception) {
    -1
  }
}

@SinceKotlin("1.3")
@JvmName("getSpilledVariableFieldMapping")
internal fun BaseContinuationImpl.getSpilledVariableFieldMapping(): Array<String>? =
  (getDebugMetadata() as DebugMetadata?)?.let {
    checkVersion(DEBUG_METADATA_VERSION, it.version)

    val label = getLabel()
    val result = ArrayList<String>()
    // Each index whose indexToLabel entry equals the label contributes two strings, spilled field
    // then local name, so the array alternates field and name pairs.
    it.indexToLabel.forEachIndexed { i, index ->
      if (index == label) {
        result.add(it.spilled[i])
        result.add(it.localNames[i])
      }
    }

    result
  }?.toTypedArray()

@SinceKotlin("1.3")
@JvmName("getStackTraceElement")
internal fun BaseContinuationImpl.getStackTraceElement(): StackTraceElement? =
  (getDebugMetadata() as DebugMetadata?)?.let {
    checkVersion(DEBUG_METADATA_VERSION, it.version)

    val label = getLabel()
    // The class name is prefixed with "module/" when a module name is found, and a negative label
    // reports line -1.
    StackTraceElement(
      ModuleNameRetriever.getModuleName(this)?.let { moduleName -> "$moduleName/${it.className}" } ?: it.className,
      it.methodName,
      it.sourceFile,
      if (label >= 0) it.lineNumbers[label] else -1
    )
  }
