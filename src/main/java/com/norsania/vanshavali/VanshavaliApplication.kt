/*
 * Declares the app's Application subclass, which adds no behaviour.
 */
package com.norsania.vanshavali

import android.app.Application

class VanshavaliApplication : Application()
