// Stand-in for Google Maps (com.google.android.gms.maps.model.Marker): a marker kept by the map;
// nothing is drawn. Markers compare by identity.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private final String title;
    private String snippet;
    private final BitmapDescriptor icon;
    private final boolean draggable;
    private boolean visible = true;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
        draggable = options.isDraggable();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void showInfoWindow() {
        // Only records whether a window would show, and nothing is drawn.
        infoWindowShown = visible;
    }
}
