/*
 * Gson type token describing ArrayList<AddStopPlace> with its element type.
 */
package com.caldedex.user.fragments

import com.google.gson.reflect.TypeToken
import com.caldedex.user.models.AddStopPlace

class OnResumeListType1 : TypeToken<ArrayList<AddStopPlace>>()
