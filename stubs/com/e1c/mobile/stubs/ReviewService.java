/*
 * Returns the review library's FakeReviewManager, which shows no review, and records in launchedOn
 * the activity each flow launches on.
 */
package com.e1c.mobile.stubs;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Play Store's review service: ReviewManagerFactory hands on to the review
 * library's own FakeReviewManager, which notes in launchedOn the activity a flow is launched on.
 */
@Implements(ReviewManagerFactory.class)
public class ReviewService {

	public static Activity launchedOn;

	@Implementation
	protected static ReviewManager create(final Context context) {
		return new FakeReviewManager(context) {
			@Override
			public Task<Void> launchReviewFlow(final Activity activity, final ReviewInfo reviewInfo) {
				launchedOn = activity;
				return super.launchReviewFlow(activity, reviewInfo);
			}
		};
	}

}
