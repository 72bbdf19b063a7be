/*
 * Holds three mutable, nullable text fields, each starting as an empty string.
 */
package com.garvatix.signals.data.entity

class TermAndConditionDialogKVP {
    var title: String? = ""
    var subheading: String? = ""
    var text: String? = ""
}
