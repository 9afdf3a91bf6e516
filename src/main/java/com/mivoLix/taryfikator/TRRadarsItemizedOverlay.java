/*
 * Holds the camera markers for the map and shows a dialog for a tapped one. addOverlayItem appends
 * a marker and calls populate, which makes ItemizedOverlay read size and createItem again.
 */
package com.mivoLix.taryfikator;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The speed-camera markers. A tapped marker shows its title (speed limit) and snippet (distance).
 */
public class TRRadarsItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private final List<OverlayItem> items = new ArrayList<OverlayItem>();
	private final MapView mapView;

	public TRRadarsItemizedOverlay(Drawable marker, MapView mapView) {
		// boundCenterBottom anchors each marker's bottom centre on its point.
		super(boundCenterBottom(marker));
		this.mapView = mapView;
		// populate is called while still empty so the overlay is usable before any item is added.
		populate();
	}

	public void addOverlayItem(OverlayItem item) {
		items.add(item);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = items.get(index);
		new AlertDialog.Builder(mapView.getContext())
				.setTitle(item.getTitle())
				.setMessage(item.getSnippet())
				.setPositiveButton("OK", null)
				.show();
		// Returning true marks the tap as handled.
		return true;
	}
}
