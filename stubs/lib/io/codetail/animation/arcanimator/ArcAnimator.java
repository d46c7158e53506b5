// Stand-in for ArcAnimator (io.codetail.animation.arcanimator, not served by any registry here), called
// by material-sheet-fab: moves a view's centre to (endX, endY) of its parent, on a straight path (the
// arc's degree and side are not used), and reports to the nineoldandroids listeners.
package io.codetail.animation.arcanimator;

import android.view.View;
import android.view.animation.Interpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

public class ArcAnimator {

    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

    private ArcAnimator(final View view, float endX, float endY) {
        final float startTranslationX = view.getTranslationX();
        final float startTranslationY = view.getTranslationY();
        final float dx = endX - (view.getX() + view.getWidth() / 2f);
        final float dy = endY - (view.getY() + view.getHeight() / 2f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                view.setTranslationX(startTranslationX + dx * fraction);
                view.setTranslationY(startTranslationY + dy * fraction);
            }
        });
    }

    public static ArcAnimator createArcAnimator(View view, float endX, float endY, float degree, Side side) {
        return new ArcAnimator(view, endX, endY);
    }

    public ArcAnimator setDuration(long duration) {
        animator.setDuration(duration);
        return this;
    }

    public void setInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void addListener(Animator.AnimatorListener listener) {
        animator.addListener(listener);
    }

    public void start() {
        animator.start();
    }
}
