package it.zalrotia.mylib.bean;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import it.zalrotia.mylib.view.BalloonOverlayView;

/**
 * ItemizedOverlay che al tocco di un item apre sulla mappa un balloon con titolo e snippet; il
 * tocco sul balloon arriva a onBalloonTap.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private MapView mapView;
	private BalloonOverlayView<Item> balloonView;
	private int balloonBottomOffset;
	/**
	 * The balloon's click listener reads this, so a tap on the balloon reports the item shown
	 * last.
	 */
	private int currentIndex;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
	}

	/**
	 * Distanza in pixel tra il fondo del balloon e il punto; vale per i balloon aperti dopo.
	 */
	public void setBalloonBottomOffset(int pixels) {
		balloonBottomOffset = pixels;
	}

	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	@Override
	protected boolean onTap(int index) {
		currentIndex = index;
		Item item = getItem(index);

		// One balloon view is built on the first tap and then reused. Later taps move it by
		// removing it and adding it again at the new item's point.
		if (balloonView == null) {
			// balloonBottomOffset is read only here, when the single view is created.
			balloonView = new BalloonOverlayView<Item>(mapView.getContext(), balloonBottomOffset);
			balloonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBalloonTap(currentIndex, getItem(currentIndex));
				}
			});
		} else {
			mapView.removeView(balloonView);
		}

		balloonView.setData(item);
		mapView.addView(balloonView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
		// Returning true consumes the tap.
		return true;
	}
}
