/*
 * Holds the mask level, "medium" unless set, that the view cache is given.
 */
package com.amplitude.android.norlavo.config

class PrivacyConfig(val maskLevel: String = "medium")
