package com.telriro.movindo.core.model

/**
 * Fundraising goal shown in the support dialog.
 */
data class SupportGoal(
    val title: String,
    val targetAmount: Long,
    val collectedAmount: Long
)
