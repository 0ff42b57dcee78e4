package com.evlazo.android.offline

// Looks up the key of the item at the given index
class ItemKeyLookup<T> : Function1<Int, Any> {
    constructor(key: (T) -> Any, items: List<T>) {
        this.key = key
        this.items = items
    }

    private val key: (T) -> Any
    private val items: List<T>

    /**
     * The index must be within the list, or the lookup throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
