package pt.aldalor.backend.services

/**
 * Approval states: -1 not approved, 0 pending, 1 approved.
 */
const val NOT_APPROVED = -1
const val PENDING = 0
const val APPROVED = 1
