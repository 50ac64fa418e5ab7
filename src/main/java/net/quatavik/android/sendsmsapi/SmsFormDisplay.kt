/*
 * Immutable pair of two display strings with value equality and copy.
 */
package net.quatavik.android.sendsmsapi

data class SmsFormDisplay (
    val disp0: String,
    val disp1: String
)
