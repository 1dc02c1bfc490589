/*
 * Carries a numeric error code and a message. Two instances are equal when both code and msg
 * match, hashCode combines the same two fields, and toString prints them as
 * "code:<code>,msg:<msg>".
 */
package com.game.payment

class SdkErrorException (val code: Int, val msg: String): Exception(msg){
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SdkErrorException) return false
        if (code != other.code) return false
        if (msg != other.msg) return false
        return true
    }

    override fun hashCode(): Int {
        var result = code.hashCode()
        result = 31 * result + msg.hashCode()
        return result
    }

    override fun toString(): String {
        return "code:$code,msg:$msg"
    }
}
