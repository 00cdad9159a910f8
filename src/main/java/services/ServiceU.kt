package services

import android.app.Application

/** A service of the messages module, built on the module's context. */
class ServiceU(private val context: Application)
