/*
 * Builds uppercase hex SHA-512 digests and HMAC-SHA512 signatures over payment request fields. The
 * two concatenation variants differ only in field order: one sorts keys, the other keeps the map's
 * iteration order. Both drop the hash field, append the trimmed integration key and hash the
 * result through sha512.
 */
package com.elnolio.aioffline.util

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object HashUtils {

    /**
     * Generate a SHA-512 hash, uppercase hex, from a given string.
     */
    fun sha512(input: String): String {
        val digest = MessageDigest.getInstance("SHA-512")
        val hashBytes = digest.digest(input.toByteArray(Charsets.UTF_8))
        // Each byte becomes two hex digits; %02x prints a negative Byte in its unsigned form, so
        // -1 gives "ff" before uppercasing.
        return hashBytes.joinToString("") { "%02x".format(it) }.uppercase()
    }

    /**
     * Generate hash for Paynow Web payments from sorted key-value pairs.
     */
    fun generatePaynowHash(
        fields: Map<String, String>,
        integrationKey: String
    ): String {
        val builder = StringBuilder()

        // Keys sort lexicographically and case-sensitively, and only the exact key "hash" is
        // excluded, unlike the case-insensitive check in the ordered variant.
        for (key in fields.keys.filterNot { it == "hash" }.sorted()) {
            builder.append(fields[key])
        }

        builder.append(integrationKey.trim())

        val raw = builder.toString()
        return sha512(raw)
    }


    fun generateOrderedPaynowHash(fields: Map<String, String>, integrationKey: String): String {
        val builder = StringBuilder()


        // Values follow the map's iteration order, so a LinkedHashMap keeps insertion order while
        // other maps may not.
        for ((key, value) in fields) {
            if (key.lowercase() != "hash") {
                builder.append(value)
            }
        }

        builder.append(integrationKey.trim())

        val raw = builder.toString()
        return sha512(raw)
    }

    fun generatePaynowHmacHexHash(
        queryString: String,
        integrationKey: String
    ): String {
        val mac = Mac.getInstance("HmacSHA512")
        // The key bytes use the platform default charset, while the message below is encoded as
        // UTF-8.
        val keySpec = SecretKeySpec(integrationKey.toByteArray(), "HmacSHA512")
        mac.init(keySpec)

        val hashBytes = mac.doFinal(queryString.toByteArray(Charsets.UTF_8))
        return hashBytes.joinToString("") { "%02x".format(it) }.uppercase()
    }

}
