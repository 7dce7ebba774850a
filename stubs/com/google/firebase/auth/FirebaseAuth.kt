// Stand-in for Firebase Authentication (a sign-in service, not served here): accounts live in memory,
// email and password only. Only the members the app calls are here.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

class FirebaseUser internal constructor(val uid: String, val email: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)
class FirebaseAuthInvalidUserException(code: String, message: String) : FirebaseAuthException(code, message)
open class FirebaseAuthInvalidCredentialsException(code: String, message: String) : FirebaseAuthException(code, message)
class FirebaseAuthUserCollisionException(code: String, message: String) : FirebaseAuthException(code, message)
class FirebaseAuthWeakPasswordException(code: String, message: String, val reason: String?) :
    FirebaseAuthInvalidCredentialsException(code, message)

class FirebaseAuth private constructor() {
    private class Account(val user: FirebaseUser, val password: String)

    private val accounts = LinkedHashMap<String, Account>()

    var currentUser: FirebaseUser? = null
        private set

    /**
     * Here the task is already complete when the call returns, and currentUser is set before it
     * returns. The Firebase SDK completes it later, after a round trip to the service.
     */
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = complete {
        val account = accounts[email.trim().lowercase()]
            ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
        if (account.password != password) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid.")
        }
        account.user
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = complete {
        val key = email.trim().lowercase()
        if (!EMAIL.matches(key)) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        }
        if (accounts.containsKey(key)) {
            throw FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
        }
        if (password.length < 6) {
            throw FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD", "The given password is invalid.", "Password should be at least 6 characters")
        }
        val user = FirebaseUser("uid-" + (accounts.size + 1) + "-" + key.hashCode().toUInt().toString(16), key)
        accounts[key] = Account(user, password)
        user
    }

    /** The reset email is taken as sent for a known account. */
    fun sendPasswordResetEmail(email: String): Task<Void> =
        if (accounts.containsKey(email.trim().lowercase())) Tasks.forResult(null)
        else Tasks.forException(FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."))

    fun signOut() {
        currentUser = null
    }

    private fun complete(block: () -> FirebaseUser): Task<AuthResult> = try {
        val user = block()
        currentUser = user
        Tasks.forResult(AuthResult(user))
    } catch (e: FirebaseAuthException) {
        Tasks.forException(e)
    }

    companion object {
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val instance = FirebaseAuth()

        /**
         * No FirebaseApp is needed here, whereas the Firebase SDK throws IllegalStateException
         * when the default app is not initialized.
         */
        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
