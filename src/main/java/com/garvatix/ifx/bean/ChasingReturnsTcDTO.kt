/*
 * Holds a text and two URLs; isAvailable reports false while either URL is empty or the text is
 * null.
 */
package com.garvatix.ifx.bean

class ChasingReturnsTcDTO {


    var Tc_Text: String? = null
    var Web_Url: String = ""
    var Api_Url: String = ""

    override fun toString(): String {
        return "web_url=$Web_Url tc_text=$Tc_Text api_url=$Api_Url"
    }

    public fun isAvailable() = Web_Url.length > 0 && Api_Url.length > 0 && Tc_Text != null

}
