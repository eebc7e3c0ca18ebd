/*
 * Plain holder for a title and desc, both set before reading.
 */
package com.caldedex.user.models

class TripDetailHelp
{
    lateinit var title: String
    lateinit var desc: String
}
