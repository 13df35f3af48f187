// Stand-in for the UID2 SDK's identifiers (com.uid2.data.IdentityRequest); see UID2Manager.
package com.uid2.data

sealed class IdentityRequest(val data: String) {
    class Email(email: String) : IdentityRequest(email)
    class EmailHash(hash: String) : IdentityRequest(hash)
    class Phone(phone: String) : IdentityRequest(phone)
    class PhoneHash(hash: String) : IdentityRequest(hash)
}
