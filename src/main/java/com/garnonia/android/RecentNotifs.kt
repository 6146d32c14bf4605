package com.garnonia.android

/** Small access-ordered LRU of recent post keys, capped at 64 entries. */
class RecentNotifs : LinkedHashMap<String, Long>(32, 0.75f, true) {
    /**
     * The access order set in the constructor makes reads refresh an entry, so eviction drops the
     * least recently used key.
     */
    override fun removeEldestEntry(e: MutableMap.MutableEntry<String, Long>?) = size > 64
}
