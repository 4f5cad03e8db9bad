/*
 * Pairs a string id with a KClass, so two keys are equal only when both match. The factories fix
 * the type parameter, so callers never pass the class themselves.
 */
package io.melleza.workflow

import java.util.UUID
import kotlin.reflect.KClass

data class Key<T : Any>(val id: String, val type: KClass<T>) {
    companion object {
        // Reified generic factory method.
        inline fun <reified T : Any> of(id: String): Key<T> = Key(id, T::class)

        // Convenience factory methods for common types
        fun string(id: String): Key<String> = Key(id, String::class)

        fun uuid(id: String): Key<UUID> = Key(id, UUID::class)

        fun double(id: String): Key<Double> = Key(id, Double::class)

        fun int(id: String): Key<Int> = Key(id, Int::class)

        fun boolean(id: String): Key<Boolean> = Key(id, Boolean::class)

        fun long(id: String): Key<Long> = Key(id, Long::class)
    }
}
