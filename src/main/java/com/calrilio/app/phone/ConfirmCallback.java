/*
 * Declares a listener with one method for the confirmed outcome and one for the denied outcome.
 */
package com.calrilio.app.phone;

public interface ConfirmCallback {
        void onConfirmed();
        void onDenied();
    }
