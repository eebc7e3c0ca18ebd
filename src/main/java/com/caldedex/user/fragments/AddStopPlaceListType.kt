package com.caldedex.user.fragments

import com.google.gson.reflect.TypeToken
import com.caldedex.user.models.AddStopPlace

/**
 * Captures the generic list type so Gson can deserialize a list of AddStopPlace.
 * Keeps the generic List<AddStopPlace> type at runtime, so Gson can parse it.
 */
class AddStopPlaceListType : TypeToken<ArrayList<AddStopPlace?>?>()
//Gson type for a list of stop places
