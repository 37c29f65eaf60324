/*
 * Maps one JSON image to an ImageVetrina; uid must be present as an int, otherwise the error is
 * logged and null returned, while the title and both URLs default to empty strings.
 */
package it.zalrotia.mylib.bean.parsers;

import it.zalrotia.andlib.SLog;
import it.zalrotia.mylib.bean.ImageVetrina;

import org.json.JSONObject;

public class ImageParserSY implements ImageParser {

	@Override
	public ImageVetrina fromJSON(JSONObject jObj) {
		ImageVetrina img = new ImageVetrina();
		try {
			img.setUid(jObj.getInt("uid"));
		    img.setTitolo(jObj.optString("titolo"));
	        img.setUrlImg(jObj.optString("url_img"));
			img.setUrlThumb(jObj.optString("url_thumb"));
		} catch (Exception e) {
			SLog.e("Error parsing image", e);
			img = null;
		}
		return img;
	}

}
