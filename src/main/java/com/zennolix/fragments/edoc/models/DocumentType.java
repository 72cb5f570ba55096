/*
 * Holds a document type as an integer id and a display name, filled by the presenter from each
 * document_types entry and passable as a Parcelable through CREATOR. toString returns the bare
 * name, null when it was never set.
 */
package com.zennolix.fragments.edoc.models;

import android.os.Parcel;
import android.os.Parcelable;

public class DocumentType implements Parcelable {
	public int id;
    public String name;

    public DocumentType() {

    }

	public DocumentType(int id, String name) {
		this.id = id;
		this.name = name;
	}

    /**
     * Reads fields in the order writeToParcel writes them, id then name; the two must change
     * together.
     */
    protected DocumentType(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

    @SuppressWarnings("unused")
    public static final Creator<DocumentType> CREATOR = new Creator<DocumentType>() {
        @Override
        public DocumentType createFromParcel(Parcel in) {
            return new DocumentType(in);
        }

        @Override
        public DocumentType[] newArray(int size) {
            return new DocumentType[size];
        }
    };

    @Override
    public String toString() {
        return name;
    }
}
