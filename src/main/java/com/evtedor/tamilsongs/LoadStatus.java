/*
 * Names the stages of a playlist request: loading (fresh, stale or not found), saving and
 * expanding, each with an error outcome, and loading and expanding also with a cancelled one.
 */
package com.evtedor.tamilsongs;

/**
 * The state of a playlist manager's last request. The managers store the names in their
 * preferences, so the names must not change.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
