package com.rallelio.sdk.user;

import com.rallelio.sdk.autofill.PaymentMethodProvider;

/**
 * An object for managing a User.
 */
public interface User {
    /**
     * Sets the user's first name.
     * @param firstName The user's first name.
     */
    void setFirstName(String firstName);

    /**
     * Sets the user's last name.
     * @param lastName The user's last name.
     */
    void setLastName(String lastName);

    /**
     * Sets the user's email.
     * @param email The user's email.
     */
    void setEmail(String email);

    /**
     * Sets the user's phone number.
     * @param phoneNumber The user's phone number.
     */
    void setPhoneNumber(String phoneNumber);

    /**
     * Sets the user's address line one.
     * @param addressLineOne The first line of the user's address.
     */
    void setAddressLineOne(String addressLineOne);

    /**
     * Sets the user's address line two.
     * @param addressLineTwo The second line of the user's address.
     */
    void setAddressLineTwo(String addressLineTwo);

    /**
     * Sets the user's city.
     * @param city The user's city.
     */
    void setCity(String city);

    /**
     * Sets the user's state.
     * @param state The user's state.
     */
    void setState(String state);

    /**
     * Sets the user's postal code (zip).
     * @param postalCode The user's postal code.
     */
    void setPostalCode(String postalCode);

    /**
     * Specifies a user identifier matching that of your internal identifier (e.g., username, account id, etc.)
     * @param identifier The user's identifier.
     */
    void setIdentifier(String identifier);

    /**
     * Sets the provider of the user's payment methods.
     * @param provider The payment method provider.
     */
    void setPaymentMethodProvider(PaymentMethodProvider provider);

    /**
     * Enables or disables autofill.
     *
     * @param autofillEnabled Whether autofill is enabled.
     */
    @Deprecated
    void setAutofillEnabled(final boolean autofillEnabled);
}
