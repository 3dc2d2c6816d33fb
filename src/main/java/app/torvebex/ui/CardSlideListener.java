/*
 * Listens to a card's outgoing slide animation, and when that animation ends it puts the new
 * card's image on the activity's card view and slides the view back in from the side given by
 * slideDirection. The start and repeat callbacks do nothing.
 */
package app.torvebex.ui;

import android.view.animation.Animation;

import com.brilara.sleeptuning.cbti.ProjectionCardActivity;

public final class CardSlideListener implements Animation.AnimationListener {

    public final ProjectionCardActivity activity;
    public final ProjectionCard card;
    public final int slideWidth;
    public final int slideDirection;

    public CardSlideListener(ProjectionCardActivity activity, ProjectionCard card, int slideWidth, int slideDirection) {
        this.activity = activity;
        this.card = card;
        this.slideWidth = slideWidth;
        this.slideDirection = slideDirection;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        ProjectionCardActivity activity = this.activity;
        activity.cardView.setImageResName(this.card.imageRes);
        // The view starts slideWidth * slideDirection pixels from its place and moves to 0. A
        // width of 400 with direction -1 starts it 400 px to the left.
        Animation animation2 = new android.view.animation.TranslateAnimation((float) (this.slideWidth * this.slideDirection), 0.0f, 0.0f, 0.0f);
        animation2.setDuration(300);
        activity.cardView.startAnimation(animation2);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
