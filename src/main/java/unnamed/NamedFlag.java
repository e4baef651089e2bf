/*
 * Pairs a name with an on/off flag; both fields are public and changeable.
 */
package unnamed;

final class NamedFlag
{

	NamedFlag(String name, boolean enabled)
	{
		this.name = name;
		this.enabled = enabled;
	}

	public String name;
	public boolean enabled;
}
