package it.zalrotia.mylib.bean;

/**
 * Ricerca predefinita mostrata in home: label, image (URL or drawable name), user and the search
 * it runs.
 */
public class Topic {

	private String ds;
	/**
	 * This is either a URL or a drawable name, kept in the same string.
	 */
	private String image;
	private String user;
	private SearchParams searchParams;

	public Topic() {
	}

	public String getDs() {
		return ds;
	}

	public void setDs(String ds) {
		this.ds = ds;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setSearchParams(SearchParams searchParams) {
		this.searchParams = searchParams;
	}

}
