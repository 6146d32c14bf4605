package com.garnonia.android

/** Orders found peers by name. */
class FoundByName : Comparator<Found> {
    /**
     * Equal names compare as 0, so their order is left to the sort.
     */
    override fun compare(a: Found, b: Found): Int =
        compareValues(a.name, b.name)
}
