/*
 * The progress of a subscription update: idle, in flight or failed.
 */
package com.quavaren.push.model

enum class Status {
    NONE,
    LOADING,
    ERROR
}
