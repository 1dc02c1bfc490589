// Stand-in for the customer-service plug-in's profile bean.
package com.qk.plugin.customservice

class CustomServiceBean {
    var uid: String? = null
    var username: String? = null
    var nickNameId: String? = null
    var nickName: String? = null
    var nickNameNote: String? = null
    var vipLevel: String? = null
    var sessionId: String? = null
    var channelCode: String? = null
    var appId: String? = null
}
