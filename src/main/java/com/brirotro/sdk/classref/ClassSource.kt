/*
 * Wraps a Class together with the descriptor that a ClassCollector gathers from it, and answers
 * the ClassVisitable calls by visiting the class through ClassReader, so the byte array argument
 * goes unused. Instances come only from fromClass.
 */
package com.brirotro.sdk.classref

import com.brirotro.sdk.reflection.TypeMapper
import com.brirotro.sdk.visitor.ClassVisitable
import com.brirotro.sdk.descriptor.ClassCollector
import com.brirotro.sdk.descriptor.ClassDescriptor

class ClassSource private constructor(val klass: Class<*>,
  private val descriptor: ClassDescriptor) : ClassVisitable {

  /**
   * Maps the binary class name to a class-file path, e.g. a.b.Outer$Inner becomes
   * a/b/Outer$Inner.class.
   */
  override fun getResourcePath() = klass.name.replace('.', '/') + ".class"

  override fun getDescriptor() = descriptor

  override fun accept(visitor: ClassVisitable.ClassVisitor, bs: ByteArray?) {
    ClassReader.accept(klass, visitor)
  }

  override fun acceptFields(visitor: ClassVisitable.FieldVisitor, bs: ByteArray?) {
    ClassReader.acceptFields(klass, visitor)
  }

  override fun getTypeName() = TypeMapper.toTypeName(klass)

  /**
   * Equality and the hash use only klass and ignore the descriptor.
   */
  override fun equals(other: Any?) = other is ClassSource && klass == other.klass

  override fun hashCode(): Int = klass.hashCode()

  override fun toString() = ClassSource::class.java.name + ": " + klass

  companion object {

    // Returns null when no descriptor could be collected for the class
    fun fromClass(klass: Class<*>): ClassSource? {
      val collector = ClassCollector()
      ClassReader.accept(klass, collector)
      return collector.getResult()?.let { ClassSource(klass, it) }
    }
  }
}
