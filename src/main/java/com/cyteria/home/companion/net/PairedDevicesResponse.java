/*
 * Gson-mapped response carrying the paired device list and the user profile details, compared and
 * hashed on both fields. It is Parcelable, writing the list with writeList and the profile with
 * writeSerializable; getDetails and getProfile return the same field.
 */
package com.cyteria.home.companion.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.cyteria.home.companion.device.UserProfile;

import java.util.List;

public class PairedDevicesResponse implements Parcelable {
    @SerializedName("pairedDevices")
    private List<PairedDevice> pairedDevices;
    @SerializedName("details")
    private UserProfile details;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PairedDevicesResponse that = (PairedDevicesResponse) o;

        if (pairedDevices != null ? !pairedDevices.equals(that.pairedDevices) : that.pairedDevices != null)
            return false;
        return details != null ? details.equals(that.details) : that.details == null;
    }

    @Override
    public int hashCode() {
        int result = pairedDevices != null ? pairedDevices.hashCode() : 0;
        result = 31 * result + (details != null ? details.hashCode() : 0);
        return result;
    }

    public UserProfile getDetails() {
        return details;
    }

    public UserProfile getProfile() {
        return details;
    }

    @Override
    public int describeContents() {
        // Zero means the contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The list is written before the profile, so a reader must read them back in this order.
        dest.writeList(this.pairedDevices);
        dest.writeSerializable(this.details);
    }
}
