// Stand-in for Google Maps (runs only inside Google Play services): UiSettings, as the app calls it.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean scrollGestures = true, indoorLevelPicker = true;

    UiSettings() {
    }

    public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }
    public boolean isScrollGesturesEnabled() { return scrollGestures; }
    public void setIndoorLevelPickerEnabled(boolean enabled) { indoorLevelPicker = enabled; }
}
