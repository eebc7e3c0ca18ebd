/*
 * Type token for Gson to build ArrayList<AddStopPlace> from JSON arrays.
 */
package com.caldedex.user.fragments

import com.google.gson.reflect.TypeToken
import com.caldedex.user.models.AddStopPlace

class OnRideCancelledListType : TypeToken<ArrayList<AddStopPlace>>()
