package com.caldedex.user.fragments

import com.google.gson.reflect.TypeToken
import com.caldedex.user.models.AddStopPlace

/**
 * Keeps the generic List<AddStopPlace> type at runtime, so Gson can parse it.
 */
class AddStopPlaceListType:TypeToken<List<AddStopPlace>>()
//Gson type for a list of stop places
