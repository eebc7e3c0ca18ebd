/*
 * Captures the generic ArrayList<AddStopPlace> type so Gson can deserialize saved stop lists.
 */
package com.caldedex.user.fragments

import com.google.gson.reflect.TypeToken
import com.caldedex.user.models.AddStopPlace
import java.util.ArrayList

internal class DriverNotFoundStopListType : TypeToken<ArrayList<AddStopPlace>>()
