/*
 * Organizes movements in two levels, first by movement type and then by localization, each level
 * held in a map with a lazily built list view. set on either level clears that level's cached
 * list, and get and getSize read through the cached list, so they see only what that list
 * contains.
 */
package it.zalrotia.mylib.bean.readersituation;

import it.zalrotia.mylib.bean.Movement;
import it.zalrotia.mylib.bean.MovementType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TLMGroup
{
	/*
	 * KEY = typeCD
	 */
	private Map<String, TypeGroup> types;
	/**
	 * Ordered cache of the type groups; null means getTypes must rebuild it.
	 */
	private List<TypeGroup> oTypes;

	public TLMGroup()
	{
		types = new HashMap<String, TypeGroup>();
	}

	public TypeGroup get(String typeCD)
	{
		List<TypeGroup> types = getTypes();

		for (TypeGroup typeGroup : types)
		{
			if (typeGroup.cd.equals(typeCD))
			{
				return typeGroup;
			}
		}

		return null;
	}

	public void set(String typeCD, TypeGroup typeGroup)
	{
		this.types.put(typeCD, typeGroup);

		this.oTypes = null;
	}

	public int getSize()
	{
		List<TypeGroup> types = getTypes();

		return types.size();
	}

	public List<TypeGroup> getTypes()
	{
		if (this.oTypes == null)
		{
			this.oTypes = new ArrayList<TypeGroup>();

			String[] cds = types.keySet().toArray(new String[0]);
			// ordinati come MovementType.TYPE
			for (MovementType.TYPE type : MovementType.TYPE.values())
			{
				// Types come out in MovementType.TYPE declaration order; a stored code equal to no
				// TYPE cd is left out, so get and getSize never see it.
				for (int i = 0; i < cds.length; i++)
				{
					if (cds[i].equals(type.cd))
					{
						this.oTypes.add(types.get(cds[i]));
						break;
					}
				}
			}

			return this.oTypes;
		}

		return this.oTypes;
	}

	public class TypeGroup
	{
		public String cd;
		/*
		 * KEY = locCD
		 */
		private Map<String, LocGroup> locs;
		/**
		 * Cache of location groups in the map's iteration order, which a HashMap does not fix;
		 * cleared by set.
		 */
		private List<LocGroup> oLocs;

		public TypeGroup(String cd)
		{
			this.cd = cd;
			this.locs = new HashMap<String, LocGroup>();
		}

		public LocGroup get(String locCD)
		{
			List<LocGroup> locs = getLocs();

			for (LocGroup locGroup : locs)
			{
				if (locGroup.cd.equals(locCD))
				{
					return locGroup;
				}
			}

			return null;
		}

		public void set(String locCD, LocGroup locGroup)
		{
			this.locs.put(locCD, locGroup);

			this.oLocs = null;
		}

		public int getSize()
		{
			List<LocGroup> locs = getLocs();

			return locs.size();
		}

		public List<LocGroup> getLocs()
		{
			if (this.oLocs == null)
			{
				this.oLocs = new ArrayList<LocGroup>();

				String[] cds = locs.keySet().toArray(new String[0]);
				for (int i = 0; i < cds.length; i++)
				{
					this.oLocs.add(locs.get(cds[i]));
				}

				// The cached list itself is returned, so callers that modify it change what later
				// calls see until the next set.
				return this.oLocs;
			}

			return this.oLocs;
		}

		public class LocGroup
		{
			public String id;
			public String cd;
			public List<Movement> movs;

			public LocGroup(String cd, String id)
			{
				this.id = id;
				this.cd = cd;

				this.movs = new ArrayList<Movement>();
			}
		}
	}
}
