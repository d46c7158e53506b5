// Stand-in for MPAndroidChart's Easing (com.github.mikephil.charting, not served by any registry here):
// only the easing option the app passes to LineChart.animateX.
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        EaseInOutQuart
    }
}
