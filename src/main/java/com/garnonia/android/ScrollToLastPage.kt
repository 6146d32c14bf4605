/*
 * Waits 50 ms, then animates the pager to page pages.size, one past the list's last index.
 */
package com.garnonia.android

import androidx.compose.foundation.pager.PagerState

import kotlinx.coroutines.delay

import org.json.JSONObject

internal suspend fun scrollToLastPage(
    pager: PagerState,
    pages: List<JSONObject>,
) {
    delay(50)
    pager.animateScrollToPage(pages.size)
}
