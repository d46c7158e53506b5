// Stand-in for ArcAnimator's Side (io.codetail.animation.arcanimator, not served by any registry here),
// called by material-sheet-fab: the side the arc bends to.
package io.codetail.animation.arcanimator;

public enum Side {
    LEFT, RIGHT
}
