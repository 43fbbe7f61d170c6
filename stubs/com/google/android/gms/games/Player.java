// Stand-in for the Google Play Games library (com.google.android.gms:play-services-games),
// which the package registries do not serve. Only the members GooglePlusGameActivity_4 calls.
package com.google.android.gms.games;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A player: an id and an icon image. Parcelable, so search results can travel in an intent.
 */
public class Player implements Parcelable {

	/**
	 * A class here; in the library Player is an interface.
	 */
	private final String mPlayerId;
	private final Uri mIconImageUri;

	Player(String aPlayerId, Uri aIconImageUri) {
		mPlayerId = aPlayerId;
		mIconImageUri = aIconImageUri;
	}

	public String getPlayerId() {
		return mPlayerId;
	}

	public Uri getIconImageUri() {
		return mIconImageUri;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel aDest, int aFlags) {
		aDest.writeString(mPlayerId);
		aDest.writeParcelable(mIconImageUri, aFlags);
	}

	public static final Parcelable.Creator<Player> CREATOR = new Parcelable.Creator<Player>() {
		@Override
		public Player createFromParcel(Parcel aSource) {
			String playerId = aSource.readString();
			Uri iconImageUri = aSource.readParcelable(Uri.class.getClassLoader());
			return new Player(playerId, iconImageUri);
		}

		@Override
		public Player[] newArray(int aSize) {
			return new Player[aSize];
		}
	};
}
