/*
 * Turns entered numbers into E.164 form with libphonenumber, rejecting a region that isn't two
 * capital letters and any number it deems invalid.
 */
package com.cyrodex.dialer.data

import com.google.i18n.phonenumbers.PhoneNumberUtil

object PhoneNumbers {
    fun normalize(input: String, region: String): String {
        require(region.matches(Regex("[A-Z]{2}"))) { "Country required" }
        val util = PhoneNumberUtil.getInstance()
        val parsed = util.parse(input, region)
        require(util.isValidNumber(parsed)) { "Valid phone required" }
        return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164)
    }
}
