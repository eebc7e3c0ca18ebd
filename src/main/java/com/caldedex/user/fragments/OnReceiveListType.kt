package com.caldedex.user.fragments

import com.google.gson.reflect.TypeToken
import com.caldedex.user.models.AddStopPlace
import java.util.ArrayList

// Gson type token for a list of stops
class OnReceiveListType internal constructor() : TypeToken<ArrayList<AddStopPlace?>?>()
