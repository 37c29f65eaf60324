/*
 * Turns a success reply into a message by resolving the OK value as a resource name, falling back
 * to the code itself; run does nothing.
 */
package it.zalrotia.mylib.bean.response;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.control.Res;

import org.json.JSONObject;

public class OKResponse extends Response
{

	public OKResponse()
	{
		super();
	}

	public OKResponse(JSONObject response)
	{
		try
		{
			// Without an OK key the message stays null, and getMessage then returns null.
			if (response.has(RESULT_OK))
			{
				String cd = response.getString(RESULT_OK);
				String msgDS = Res.getString(cd);

				if (Strings.isNotBlank(msgDS))
				{
					this.message = msgDS;
				}
				else
				{
					this.message = cd;
				}
			}
		}
		catch (Exception e)
		{
			SLog.w(e);
			this.message = Res.getString(R.string.genericConfirmation);
		}
	}

	@Override
	public void run(boolean result, String message)
	{
	}
}
