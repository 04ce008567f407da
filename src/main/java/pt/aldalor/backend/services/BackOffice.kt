package pt.aldalor.backend.services

/**
 * Base address that all back office requests are built on.
 */
const val SERVICE_URL = "https://backend.example/api/v1/"
const val EMPLOYEE_ID = 49
const val EVENT_ID = 2
const val PLATFORM = "android"
const val NOT_FOUND = -1
/**
 * Earliest date, usable as a starting point before any sync date is stored.
 */
const val OLDER_DATE = "2004-02-11T00:00:00.000Z"
