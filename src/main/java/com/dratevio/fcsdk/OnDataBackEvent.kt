/*
 * Pairs a method name with an optional payload of any type, including null.
 */
package com.dratevio.fcsdk

data class OnDataBackEvent(val method:String,val data:Any?)
