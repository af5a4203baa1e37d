/*
 * Returns Resources for a chosen locale by copying the context's Configuration, setting the locale
 * on the copy, and building a configuration context, leaving the original configuration untouched.
 */
package com.rendatia.tpp22.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

fun getLocalizedResources(context: Context, desiredLocale: Locale): Resources {
    var conf: Configuration = context.resources.configuration
    conf = Configuration(conf)
    conf.setLocale(desiredLocale)
    val localizedContext: Context = context.createConfigurationContext(conf)
    return localizedContext.resources
}
