package app.ixnenix.android

import android.app.Activity

/**
 * Stand-in for the app's Flutter screen, which this code does not hold: a plain launcher Activity
 * that the widgets' taps open, with the tapped URI as the intent's data.
 */
class MainActivity : Activity()
