/*
 * Mutable holder for login tokens, the user and a nullable needlink flag.
 */
package net.evlaro.android.model

/**
 * The login response
 */
class LoginResponse {
    var token: String? = null
    var refreshToken: String? = null
    var user: User? = null
    var needlink: Boolean? = null
}
