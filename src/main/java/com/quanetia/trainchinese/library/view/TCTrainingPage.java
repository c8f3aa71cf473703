/*
 * Records one card's page in a training ViewPager: its card id, a cached training layout, and the
 * training mode and outcome, which can be rewritten while training. Parceling keeps only the three
 * ints, so a restored page comes back with a null layout.
 */
package com.quanetia.trainchinese.library.view;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.viewpager.widget.ViewPager;

public class TCTrainingPage implements Parcelable {

	// properties
	
	public int cardID;
	public TCAbstractCardTrainingLayout trainingLayout = null;
	
	// state that can be overwritten while training
	
	public int trainingMode = -1;
	public int outcome = 0;
	
	// constructor
	
	public TCTrainingPage(int inCardID) {
		cardID = inCardID;
	}
	
	// other activity
	
	public void invalidateIn(ViewPager pager) {
		// Drops the cached layout, then notifies the pager's adapter of the change; the pager must
		// already have an adapter.
		trainingLayout = null;
		pager.getAdapter().notifyDataSetChanged();
	}

	// Parcelable interface
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the reads in createFromParcel: cardID, trainingMode, then
		// outcome.
		dest.writeInt(cardID);
		dest.writeInt(trainingMode);
		dest.writeInt(outcome);
	}

	public static final Parcelable.Creator<TCTrainingPage> CREATOR = new Parcelable.Creator<TCTrainingPage>() {
		@Override
		public TCTrainingPage createFromParcel(Parcel source) {
			int cardID = source.readInt();
			TCTrainingPage trainingPage = new TCTrainingPage(cardID);
			trainingPage.trainingMode = source.readInt();
			trainingPage.outcome = source.readInt();
			return trainingPage;
		}
		
		@Override
		public TCTrainingPage[] newArray(int size) {
			return new TCTrainingPage[size];
		}
	};
	
}
