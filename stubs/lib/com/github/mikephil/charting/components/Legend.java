// Stand-in for MPAndroidChart's Legend (com.github.mikephil.charting, not served by any registry here):
// only whether it is enabled is kept; the styling setters do nothing.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    public enum LegendForm {
        LINE
    }

    public enum LegendHorizontalAlignment {
        CENTER
    }

    public void setForm(LegendForm form) {
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
    }

    public void setWordWrapEnabled(boolean enabled) {
    }
}
