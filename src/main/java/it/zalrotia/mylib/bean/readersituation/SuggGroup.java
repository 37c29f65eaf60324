/*
 * Holds suggestion groups keyed by localization code and exposes only those that match a
 * localization of the current Profile. Every read (size, lookup, removal) goes through getLocs,
 * which rebuilds a filtered list from the map on each call, so results change when the profile's
 * localizations change.
 */
package it.zalrotia.mylib.bean.readersituation;

import it.zalrotia.mylib.bean.Localization;
import it.zalrotia.mylib.bean.Suggestion;
import it.zalrotia.mylib.control.Profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SuggGroup
{
	/*
	 * KEY = locCD
	 */
	private Map<String, LocGroup> locs;

	public SuggGroup()
	{
		locs = new HashMap<String, LocGroup>();
	}

	public int getSize()
	{
		List<LocGroup> locs = getLocs();

		return locs.size();
	}

	public LocGroup get(String cdLoc)
	{
		List<LocGroup> locs = getLocs();

		for (LocGroup loc : locs)
		{
			// Matches on the group's own cd field, not its map key, and only among groups that
			// pass the profile filter.
			if (loc.cd.equals(cdLoc))
			{
				return loc;
			}
		}

		return null;
	}

	public void set(String locCD, LocGroup locGroup)
	{
		this.locs.put(locCD, locGroup);
	}

	public void removeSugg(Suggestion sugg)
	{
		List<LocGroup> locs = getLocs();

		String id = sugg.getId();

		for (Iterator<LocGroup> it1 = locs.iterator(); it1.hasNext();)
		{
			LocGroup locGroup = it1.next();

			for (Iterator<Suggestion> it2 = locGroup.suggs.iterator(); it2.hasNext();)
			{
				Suggestion s = it2.next();

				// Ids compare case-insensitively; only the first matching suggestion is removed,
				// then the method returns.
				if (s.getId().equalsIgnoreCase(id))
				{
					it2.remove();

					if (locGroup.suggs.isEmpty())
					{
						it1.remove();
					}

					return;
				}
			}
		}
	}

	public List<LocGroup> getLocs()
	{
		List<LocGroup> oLocs = new ArrayList<LocGroup>();
		String[] cds = locs.keySet().toArray(new String[0]);
		List<Localization> localizations = Profile.getLocs();
		// solo i gruppi il cui codice corrisponde a una localizzazione del profilo
		for (int i = 0; i < cds.length; i++)
		{
			for (Localization loc : localizations)
			{
				// Suffix match: a group keyed "12" is kept if some profile localization code is,
				// for example, "AB12"; the break adds each group at most once.
				if (loc.getCd().endsWith(cds[i]))
				{
					oLocs.add(locs.get(cds[i]));
					break;
				}
			}
		}

		return oLocs;
	}

	public class LocGroup
	{
		public String cd;
		public List<Suggestion> suggs;

		public LocGroup(String cd)
		{
			this.cd = cd;
			this.suggs = new ArrayList<Suggestion>();
		}
	}
}
