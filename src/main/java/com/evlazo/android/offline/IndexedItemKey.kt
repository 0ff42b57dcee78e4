package com.evlazo.android.offline

class IndexedItemKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>
) {
    operator fun invoke(index: Int): Any {
            // The index must lie within items, or this throws IndexOutOfBoundsException.
            return key(index, items[index])
        }
}
