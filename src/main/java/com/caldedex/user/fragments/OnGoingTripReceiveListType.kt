/*
 * Keeps ArrayList<AddStopPlace> as a full generic Type for Gson.
 */
package com.caldedex.user.fragments

import com.google.gson.reflect.TypeToken
import com.caldedex.user.models.AddStopPlace

class OnGoingTripReceiveListType : TypeToken<ArrayList<AddStopPlace>>()
