/* Stand-in for the Button SDK's Text model (not served): a server-given text, parcelable. */
package com.rallelio.sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.rallelio.sdk.internal.api.models.TextDTO;

public final class Text implements Parcelable {
    private final String text;

    public Text(String text) {
        this.text = text;
    }

    /** Null for a null DTO. */
    public static Text fromDTO(TextDTO source) {
        return source == null ? null : new Text(source.mText);
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Text && (text != null ? text.equals(((Text) o).text) : ((Text) o).text == null);
    }

    @Override
    public int hashCode() {
        return text != null ? text.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Text{" + text + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
    }

    public static final Creator<Text> CREATOR = new Creator<Text>() {
        @Override
        public Text createFromParcel(Parcel source) {
            return new Text(source.readString());
        }

        @Override
        public Text[] newArray(int size) {
            return new Text[size];
        }
    };
}
