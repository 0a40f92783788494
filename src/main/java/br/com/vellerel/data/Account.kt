/*
 * Holds account expiry, status, connection limit and trial flag, mostly nullable.
 */
package br.com.vellerel.data

data class Account(
    val expiresAt: Long?,
    val status: String?,
    val maxConnections: Int?,
    val trial: Boolean,
)
