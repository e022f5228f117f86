/*
 * Pairs a slider image link with its click link for Gson.
 */
package tools.activity.onlineshop

class Slider(val img : String,
             val link : String)
