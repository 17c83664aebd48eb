package com.meldaro.android.maps.chilefree;

/**
 * An error the app cannot recover from, such as a missing bundled asset.
 */
class MeldaroRuntimeException extends RuntimeException {

    MeldaroRuntimeException(String message) {
        super(message);
    }
}
