/*
 * Renders each Topic as a row with an image, a description and a user name, recycling rows through
 * a Cache kept in the view tag. The image comes from a URL via Image.get, or for any other value
 * from a drawable looked up by name through the activity. An optional typeface is applied to the
 * description.
 */
package it.zalrotia.mylib.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.Topic;
import it.zalrotia.mylib.util.Image;

import java.util.List;

public class DTopic extends ArrayAdapter<Topic> {

	private LayoutInflater inflater;
	private Typeface typeFace;
	private MSActivity activity;

	public DTopic(MSActivity activity, List<Topic> topics, Typeface typeFace) {
		// The layout id is handed to ArrayAdapter, but getView inflates rows itself and does not
		// rely on the superclass view.
		super(activity, R.layout.topic_detail, topics);
		if (typeFace != null) {
			this.typeFace = typeFace;
		}
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.activity = activity;
	}
	
	public View getView(int position, View view, ViewGroup parent) {
		Cache cache;
		if (view == null) {
			view = inflater.inflate(R.layout.topic_detail, null);
			cache = new Cache(activity, view);
			view.setTag(cache);
		} else {
			cache = (Cache)view.getTag();
		}
		Topic o = getItem(position);
		String text = o.getImage();
		if (Strings.isNotBlank(text)) {
			if (text.startsWith("http://") || text.startsWith("https://")) {
				Image.get(text, cache.image);
			} else {
				Drawable drawable = activity.getDrawable(text);
				// A name that resolves to no drawable leaves the image view as it was.
				if (drawable != null) {
					cache.image.setImageDrawable(drawable);
				}
			}
		}
		text = o.getDs();
		if (Strings.isNotBlank(text)) {
			cache.ds.setText(text);
			if (typeFace != null) {
				cache.ds.setTypeface(typeFace);
			}
		}
		text = o.getUser();
		if (Strings.isNotBlank(text)) {
			cache.user.setText(text);
		}
		return view;
	}
	
	/**
	 * Widget lookups for one topic row, made once per inflated view and reused whenever the row is
	 * recycled.
	 */
	class Cache {
		ImageView image;
		TextView ds;
		TextView user;
		
		Cache(MSActivity activity, View view) {
			image = (ImageView) view.findViewById(R.id.topicImage);
			ds = (TextView) view.findViewById(R.id.topicDS);
			user = (TextView) view.findViewById(R.id.topicUser);		
		}
	}
}
