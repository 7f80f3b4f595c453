package com.telriro.movindo.core.model

/**
 * The goal and supporter list as served by the app's server.
 */
data class SupporterData(
    val goal: SupportGoal,
    val supporters: List<Supporter>
)
