/*
 * One supporter entry listed with SupporterData: name, amount given and message.
 */
package com.telriro.movindo.core.model

data class Supporter(
    val name: String,
    val amount: Long,
    val message: String
)
