/*
 * String restriction whose restricted flag is always true.
 */
package br.com.lordetia.esmeralda.rest.models;

public class UserRestrictionInfo extends RestrictionInfo<String>
{
	public UserRestrictionInfo(String restriction)
	{
		super(restriction, true);
	}

	/**
	 * Delegates to o.equals(restriction), so a plain String with the same text counts as equal.
	 */
	@Override
	public boolean equals(Object o)
	{
		return o != null && o.equals(restriction);
	}
}
