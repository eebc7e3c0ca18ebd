/*
 * Lets Gson deserialize JSON into ArrayList<AddStopPlace>, keeping element type.
 */
package com.caldedex.user.fragments

import com.google.gson.reflect.TypeToken
import com.caldedex.user.models.AddStopPlace

class OnLocationChangedListType : TypeToken<ArrayList<AddStopPlace>>()
