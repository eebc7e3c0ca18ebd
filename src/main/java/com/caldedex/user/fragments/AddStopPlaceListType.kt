/*
 * Subclassing TypeToken lets Gson read the generic list type of AddStopPlace entries.
 */
package com.caldedex.user.fragments

import com.google.gson.reflect.TypeToken
import com.caldedex.user.models.AddStopPlace

class AddStopPlaceListType : TypeToken<ArrayList<AddStopPlace?>?>()
