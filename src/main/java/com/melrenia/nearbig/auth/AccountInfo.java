package com.melrenia.nearbig.auth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The account being certified, handed from one authentication screen to the next as "_phoneInfo".
 * The phone is in domestic form; _phoneCountryCode is the calling code ("82") and _selectedIndexCC
 * the country spinner position.
 */
public class AccountInfo implements Parcelable {
	public String _phone = null;
	public String _phoneCountryCode = "";
	public int _selectedIndexCC = 0;
	public String _passwd = "";
	public String _email = "";

	public AccountInfo() {
	}

	private AccountInfo(Parcel in) {
		_phone = in.readString();
		_phoneCountryCode = in.readString();
		_selectedIndexCC = in.readInt();
		_passwd = in.readString();
		_email = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_phone);
		dest.writeString(_phoneCountryCode);
		dest.writeInt(_selectedIndexCC);
		dest.writeString(_passwd);
		dest.writeString(_email);
	}

	public static final Parcelable.Creator<AccountInfo> CREATOR = new Parcelable.Creator<AccountInfo>() {
		public AccountInfo createFromParcel(Parcel in) {
			return new AccountInfo(in);
		}

		public AccountInfo[] newArray(int size) {
			return new AccountInfo[size];
		}
	};
}
