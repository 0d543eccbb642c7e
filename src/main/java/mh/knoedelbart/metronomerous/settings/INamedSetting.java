/*
 * Lets a setting expose a name through getName.
 */
package mh.knoedelbart.metronomerous.settings;

public interface INamedSetting {
	public String getName();
}
