/*
 * Jumps the pager to page zero at once, without animation.
 */
package com.garnonia.android

import androidx.compose.foundation.pager.PagerState

internal suspend fun resetPager(pager: PagerState) {
    pager.scrollToPage(0)
}
