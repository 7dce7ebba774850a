package app.decoding

import e2.b
import e2.l_2
import g2.e
import h2.a_2
import i2.s0_2

abstract class AbstractTaggedDecoder : h2.c_2, a_2 {
    constructor()

    constructor(ignored: Int)

    open fun onIntValue(value: Int) {}
    open fun onIntLong(index: Int, value: Long) {}
    open fun onLongValue(value: Long) {}
    open fun onLongSize(size: Long) {}
    open fun onCollectionSize(size: Int) {}
    open fun onLongRange(index: Int, offset: Long, length: Long) {}
    open fun onLongCount(count: Long) {}
    open fun onLongOffset(offset: Long) {}
    open fun onValueObject(value: ValueObject) {}

    /**
     * Nested structures reuse this same instance, so there is no per-structure state, and ending
     * one (d) has nothing to undo.
     */
    override fun c(descriptor: e): a_2 {
        return this
    }
    override fun d(descriptor: e) { /* no-op */ }
    override fun <T : Any?> e(descriptor: e, index: Int, deserializer: b<T?>, previousValue: T?): T? {
        // Returns null only when both the deserializer descriptor's c() and r() are false. While
        // r() keeps its default of true, this always decodes.
        return if (!deserializer.descriptor.c() && !r()) null else u(deserializer)
    }
    override fun r(): Boolean = true
    override fun J(descriptor: e): h2.c_2 {
        return this
    }
    override fun <T : Any?> u(deserializer: b<T>): T {
        return deserializer.deserialize(this)
    }
    override fun <T : Any?> n(descriptor: e, index: Int, deserializer: b<T>, previousValue: T?): T {
        return u(deserializer)
    }
    /**
     * Only Byte, Short, Int and Long must be supplied by subclasses. Every other primitive read,
     * including strings, chars and enums, throws here unless a subclass overrides it.
     */
    open fun throwUntypedValueError(): Nothing {
        throw l_2("${this::class} can't retrieve untyped values")
    }
    abstract fun decodeTaggedString(): String
    override fun o(): String {
        throwUntypedValueError()
    }
    override fun h(): Char {
        throwUntypedValueError()
    }
    abstract override fun C(): Byte
    abstract override fun F(): Short
    abstract override fun l(): Int
    abstract override fun q(): Long
    override fun H(): Float {
        throwUntypedValueError()
    }
    override fun K(): Double {
        throwUntypedValueError()
    }
    override fun f(): Boolean {
        throwUntypedValueError()
    }
    override fun E(enumDescriptor: e): Int {
        throwUntypedValueError()
    }
    abstract fun beginPolymorphicStructure(kClass: Z1.c_2<*>, typeArgs: List<*>): e2.c_2<*>
    abstract fun findPolymorphicSerializer(kClass: Z1.c_2<*>, className: String?): b<*>

    abstract fun decodeTaggedValue(tag: Tag, descriptor: TagDescriptor): TaggedValue?
    abstract fun beginPolymorphic(kClass: Z1.c_2<*>, value: Any?): e2.c_2<*>
    /**
     * The element readers ignore descriptor and index and simply read the next value in order.
     */
    override fun t(descriptor: e, index: Int): String {
        return o()
    }
    override fun G(descriptor: s0_2, index: Int): Char {
        return h()
    }
    override fun j(descriptor: s0_2, index: Int): Byte {
        return C()
    }
    override fun A(descriptor: s0_2, index: Int): Short {
        return F()
    }
    override fun w(descriptor: e, index: Int): Int {
        return l()
    }
    override fun D(descriptor: s0_2, index: Int): Long {
        return q()
    }
    override fun v(descriptor: s0_2, index: Int): Float {
        return H()
    }
    override fun g(descriptor: s0_2, index: Int): Double {
        return K()
    }
    override fun I(descriptor: s0_2, index: Int): Boolean {
        return f()
    }
    /**
     * The inline element descriptor is resolved, but J returns this anyway.
     */
    override fun m(descriptor: s0_2, index: Int): h2.c_2 {
        return J(descriptor.h(index))
    }
}
