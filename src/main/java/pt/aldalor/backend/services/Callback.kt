package pt.aldalor.backend.services

/**
 * Base of the back office's Retrofit callbacks.
 */
abstract class Callback<T> : retrofit2.Callback<T>
