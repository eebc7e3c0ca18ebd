/*
 * Captures ArrayList<AddStopPlace> so Gson knows the list's element type.
 */
package com.caldedex.user.fragments

import com.google.gson.reflect.TypeToken
import com.caldedex.user.models.AddStopPlace

class OnResumeListType2 : TypeToken<ArrayList<AddStopPlace>>()
