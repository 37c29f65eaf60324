/*
 * Base for reply objects: get picks KOResponse for a null reply or one with KO or ERROR, otherwise
 * OKResponse, and run forwards the stored result and message to the subclass's run(boolean,
 * String).
 */
package it.zalrotia.mylib.bean.response;

import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.control.Profile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public abstract class Response implements Runnable
{
	public static final String RESULT_OK = "OK";
	public static final String RESULT_KO = "KO";
	public static final String RESULT_ERROR = "ERROR";

	protected String returnCode;
	protected String message;
	/**
	 * Matches a code of at least four letters, digits or $ between double hashes, such as
	 * ##ABCD##.
	 */
	private final Pattern p = Pattern.compile("##([A-Za-z0-9$]{4,})##");
	protected boolean result = false;

	public static Response get(JSONObject jObj)
	{
		if (jObj == null || jObj.has(RESULT_KO) || jObj.has(RESULT_ERROR))
		{
			return new KOResponse(jObj);
		}
		return new OKResponse(jObj);
	}

	public String getReturnCode()
	{
		return this.returnCode;
	}

	public String getMessage()
	{
		// Substitution rewrites the stored message, so later calls see the already replaced text.
		parseLocalizations();

		return this.message;
	}

	public void setResult(boolean result)
	{
		this.result = result;
	}

	private void parseLocalizations()
	{
		// f.e.: ##DSCD## viene sostituito con la descrizione della localizzazione DSCD

		if (this.message == null)
		{
			return;
		}

		Matcher m = p.matcher(this.message);

		if (m.find())
		{
			m.reset();

			StringBuffer buffer = new StringBuffer();
			while (m.find())
			{
				String text = m.group(0);

				if (m.groupCount() > 0)
				{
					String ds = Profile.getLocDs(m.group(1));

					if (!Strings.isBlank(ds))
					{
						// quoteReplacement keeps $ or \ in the description literal; when the
						// description is blank no replacement is appended, so the placeholder
						// stays in the text.
						m.appendReplacement(buffer, Matcher.quoteReplacement(ds));
					}
				}
				else
				{
					m.appendReplacement(buffer, text);
				}
			}

			m.appendTail(buffer);

			this.message = buffer.toString();
		}
	}

	@Override
	public final void run()
	{
		run(this.result, this.message);
	}

	public abstract void run(boolean result, String message);
}
