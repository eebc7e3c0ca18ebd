/*
 * A reason the rider can give for cancelling a ride, and whether it is the one picked.
 */
package com.caldedex.user.models

class CancelReasonModel(val reason: String, var isSelected: Boolean)
