/* Stand-in for the Button SDK's payment method provider type (not served): supplies a user's payment methods for autofill. */
package com.rallelio.sdk.autofill;

public interface PaymentMethodProvider {
}
