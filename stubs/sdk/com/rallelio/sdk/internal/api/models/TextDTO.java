/* Stand-in for the Button SDK's text DTO (not served): a text as the Button server sends it. */
package com.rallelio.sdk.internal.api.models;

public class TextDTO {
    public String mText;
}
