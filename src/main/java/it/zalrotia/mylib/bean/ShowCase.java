package it.zalrotia.mylib.bean;

import it.zalrotia.mylib.bean.parsers.DocumentParser;
import it.zalrotia.mylib.bean.parsers.DocumentParserSY;
import it.zalrotia.mylib.interfaces.JSONSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Showcase list; RESULT is required and always parsed with the ZalrotiaYOU parser whatever the
 * profile.
 */
public class ShowCase extends JSONSource {

    private Document[] items;
    private String ds;
    private String sottotitolo;

    public ShowCase(JSONObject j) throws JSONException {
        super(j);

        ds = j.optString("DS_RESULT");
        // optString gives "" rather than null for missing keys, so ds and subtitle are never null
        // after construction.
        sottotitolo = j.optString("html");

        JSONArray jArray = j.getJSONArray("RESULT");
        DocumentParser p = new DocumentParserSY();

        this.items = new Document[jArray.length()];

        for (int i = 0; i < jArray.length(); i++) {
            JSONObject x = jArray.getJSONObject(i);
            this.items[i] = p.fromJSON(x);

        }

    }

    public boolean isEmpty() {
        return items == null || items.length == 0;
    }

    /**
     * @return the ds
     */
    public String getDs() {
        return ds;
    }

    /**
     * @param ds the ds to set
     */
    public void setDs(String ds) {
        this.ds = ds;
    }

    /**
     * @return the sottotitolo
     */
    public String getSottotitolo() {
        return sottotitolo;
    }

    /**
     * @param sottotitolo the sottotitolo to set
     */
    public void setSottotitolo(String sottotitolo) {
        this.sottotitolo = sottotitolo;
    }

    /**
     * @return the items
     */
    public Document[] getItems() {
        return items;
    }

    /**
     * @param items the items to set
     */
    public void setItems(Document[] items) {
        this.items = items;
    }

}
