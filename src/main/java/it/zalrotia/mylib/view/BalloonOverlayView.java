/*
 * Builds a map balloon: a padded frame holding a LinearLayout inflated from the balloon layout,
 * with a title, a snippet and a close image. The close image hides only the inner layout, and
 * setData shows it again and fills in or hides each text from the item.
 */
package it.zalrotia.mylib.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

import it.zalrotia.mylib.R;

/**
 * View shown when tapping on a balloon in the map.
 */
public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {

    private LinearLayout layout;
    private TextView title;
    private TextView snippet;

    public BalloonOverlayView(Context context, int balloonBottomOffset) {
        super(context);
        
        // The bottom padding is the caller's offset, so the balloon content sits that many pixels
        // above the frame's bottom edge.
        setPadding(10, 0, 10, balloonBottomOffset);

        layout = new LinearLayout(context);
        layout.setVisibility(VISIBLE);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing layout as the root attaches the inflated views to it and returns layout itself,
        // so the lookups below search inside it.
        View v = inflater.inflate(R.layout.balloon_overlay, layout);
        
        title = (TextView) v.findViewById(R.id.balloon_item_title);
        snippet = (TextView) v.findViewById(R.id.balloon_item_snippet);

        ImageView close = (ImageView) v.findViewById(R.id.close_img_button);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the inner layout rather than the frame, so the frame keeps its padding and
                // setData can show the content again.
                layout.setVisibility(GONE);
            }
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.NO_GRAVITY;

        addView(layout, params);
    }

    /**
     * @param item
     */
    public void setData(Item item) {
        // Re-shows content the close image may have hidden; a null title or snippet hides its view
        // instead of leaving old text on screen.
        layout.setVisibility(VISIBLE);
        if (item.getTitle() != null) {
            title.setVisibility(VISIBLE);
            title.setText(item.getTitle());
        } else {
        	title.setVisibility(GONE);
        }
        if (item.getSnippet() != null) {
        	snippet.setVisibility(VISIBLE);
        	snippet.setText(item.getSnippet());
        } else {
        	snippet.setVisibility(GONE);
        }
    }
}
