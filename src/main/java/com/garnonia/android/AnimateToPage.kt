/*
 * Suspends while animating the pager to page i.
 */
package com.garnonia.android

import androidx.compose.foundation.pager.PagerState

internal suspend fun animateToPage(
    pager: PagerState,
    i: Int,
) {
    pager.animateScrollToPage(i)
}
