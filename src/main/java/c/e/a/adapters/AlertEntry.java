/*
 * Plain holder tagged onto alert rows: profile, cursor position, flags.
 */
package c.e.a.adapters;

public class AlertEntry
{
	public int profileId;
	public int position;
	public int flags;
}
