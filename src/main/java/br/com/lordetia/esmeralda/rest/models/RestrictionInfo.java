/*
 * Generic base that pairs a restriction value of type T with a restricted flag, both fixed by the
 * constructor. restriction is protected so that subclasses such as UserRestrictionInfo can compare
 * against it.
 */
package br.com.lordetia.esmeralda.rest.models;

public abstract class RestrictionInfo<T>
{
	protected T       restriction;
	private   boolean restricted;

	protected RestrictionInfo(T restriction, boolean restricted)
	{
		this.restriction = restriction;
		this.restricted = restricted;
	}

	public T getRestriction()
	{
		return restriction;
	}

	public boolean isRestricted()
	{
		return restricted;
	}
}
