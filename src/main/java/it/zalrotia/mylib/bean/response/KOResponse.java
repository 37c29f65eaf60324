/*
 * Builds the failure message for an error reply, choosing among the KO value, the ERROR value and
 * fallback resource strings; run does nothing.
 */
package it.zalrotia.mylib.bean.response;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.control.Res;

import org.json.JSONObject;

public class KOResponse extends Response
{

	public KOResponse()
	{
		super();
	}

	public KOResponse(JSONObject response)
	{
		try
		{
			if (response == null)
			{
				this.message = Res.getString(R.string.connectionError);
			}
			else
			{
				Object o = null;

				// KO takes precedence when both keys are present; a reply with neither ends with
				// the generic error.
				if (response.has(RESULT_KO))
				{
					o = response.get(RESULT_KO);
				}
				else if (response.has(RESULT_ERROR))
				{
					o = response.get(RESULT_ERROR);
				}

				if (o == null)
				{
					this.message = Res.getString(R.string.genericError);
				}
				else if (o instanceof String)
				{
					this.message = (String) o;
				}
				else if (o instanceof JSONObject)
				{
					JSONObject error = (JSONObject) o;
					if (error.has("DS"))
					{
						this.message = error.getString("DS");
					}
					else if (error.has("CD"))
					{
						// For example {"KO":{"CD":"E1"}} looks up a resource named E1; if that
						// text is blank the raw code E1 becomes the message.
						String errCD = error.getString("CD");
						String errDS = Res.getString(errCD);

						if (Strings.isNotBlank(errDS))
						{
							this.message = errDS;
						}
						else
						{
							this.message = errCD;
						}
					}
					else
					{
						this.message = Res.getString(R.string.genericError);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any JSON or lookup failure falls back to the generic error text.
			SLog.w(e.getMessage(), e);
			this.message = Res.getString(R.string.genericError);
		}
	}

	@Override
	public void run(boolean result, String message)
	{
	}
}
