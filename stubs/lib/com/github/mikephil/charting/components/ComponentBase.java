// Stand-in for MPAndroidChart's ComponentBase (com.github.mikephil.charting, not served by any registry
// here): the part shared by axes, limit lines, legend and description. Only "enabled" is kept; the text
// styling setters do nothing.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextSize(float size) {
    }

    public void setTextColor(int color) {
    }

    public void setYOffset(float offset) {
    }
}
